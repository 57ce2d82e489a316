// Stands in for the app server's data side: the in-memory state and the answer of every endpoint of /work/shared/server.md.
package stubserver;

import java.text.SimpleDateFormat;
import java.time.DayOfWeek;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.TextStyle;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Content comes from the seed; users, favourites, comments, likes, reports, notices and diaries
 * live here and change with the requests. Lists are newest first, 10 rows a page, and a cursor
 * (lastId, id, day) asks for the rows after it.
 */
final class Store {
    private static final int PAGE = 10;
    private static final String IMG = "http://img.example";
    private static final List<String> FAVO_KEYS = Arrays.asList("news_id", "title", "pic", "pic_w", "pic_h",
            "pic_t", "cate_id", "cTime", "timeStr", "uname", "userPic");
    private static final List<String> MOODS = Arrays.asList("awful", "bad", "normal", "good", "happy");
    private static final String[] CN_NUM = {"一", "二", "三", "四", "五", "六", "七", "八", "九", "十", "十一", "十二"};

    static final class User {
        String uuid, platName, platUid, nick, pic, gender;
        int unreadZan, unreadComm;
        final Map<String, Map<String, Object>> favos = new LinkedHashMap<>();
    }

    static final class Comment {
        long id, topicId;
        String uid, uname, upic, con, cTime;
        int zan;
        String replyId = "", replyUid = "", replyUname = "", replyCon = "";
        boolean deleted;
    }

    static final class Like {
        long id, commId;
        String uid, uname, upic, cTime;
    }

    static final class Diary {
        long id, day;
        String uid, mood, con;
    }

    static final class Upload {
        final byte[] bytes;
        final String type, name;

        Upload(byte[] bytes, String type, String name) {
            this.bytes = bytes;
            this.type = type;
            this.name = name;
        }
    }

    private final Map<String, String> settings = new LinkedHashMap<>();
    private final Map<String, Object> online = new LinkedHashMap<>();
    private final Map<String, Object> update, otherApp, card;
    private final List<Object> cates;
    private final List<Map<String, Object>> articles, topics;
    private final List<Object> walls;
    private final Map<String, List<Map<String, Object>>> channels = new HashMap<>();
    private final Map<String, User> users = new LinkedHashMap<>();
    private final List<Comment> comments = new ArrayList<>();
    private final List<Like> likes = new ArrayList<>();
    private final Set<String> reports = new HashSet<>();
    private final List<Diary> diaries = new ArrayList<>();
    private final Map<String, Integer> shares = new HashMap<>();
    private final Map<String, Upload> avatars = new HashMap<>();
    private long nextComment = 1, nextLike = 1, nextDiary = 1, nextAvatar = 1;

    @SuppressWarnings("unchecked")
    Store(Map<String, Object> seed) {
        for (Map.Entry<String, Object> e : map(seed.get("settings")).entrySet()) {
            settings.put(e.getKey(), str(e.getValue()));
        }
        online.putAll(map(seed.get("online_config")));
        update = map(seed.get("update"));
        otherApp = map(seed.get("other_app"));
        card = map(seed.get("card"));
        cates = (List<Object>) seed.get("cates");
        walls = (List<Object>) seed.get("walls");
        articles = byIdDesc(seed.get("articles"));
        topics = byIdDesc(seed.get("topics"));
        for (Map<String, Object> q : byIdDesc(seed.get("quotes"))) {
            for (Object cid : (List<Object>) q.get("cids")) {
                List<Map<String, Object>> l = channels.get(str(cid));
                if (l == null) {
                    l = new ArrayList<>();
                    channels.put(str(cid), l);
                }
                l.add(q);
            }
        }
        for (Object o : (List<Object>) seed.get("users")) {
            Map<String, Object> m = map(o);
            User u = new User();
            u.uuid = str(m.get("user_uuid"));
            u.platName = str(m.get("plat_name"));
            u.platUid = str(m.get("plat_uid"));
            u.nick = str(m.get("nick_name"));
            u.pic = str(m.get("profile_img"));
            u.gender = str(m.get("gender"));
            users.put(u.uuid, u);
        }
        for (Object o : (List<Object>) seed.get("comments")) {
            Map<String, Object> m = map(o);
            Comment c = new Comment();
            c.id = num(m.get("id"));
            c.topicId = num(m.get("topic_id"));
            c.uid = str(m.get("uid"));
            User u = users.get(c.uid);
            c.uname = u.nick;
            c.upic = u.pic;
            c.con = str(m.get("con"));
            c.cTime = str(m.get("cTime"));
            c.zan = (int) num(m.get("zan_num"));
            if (m.containsKey("reply_uid")) {
                c.replyId = str(m.get("reply_id"));
                c.replyUid = str(m.get("reply_uid"));
                c.replyUname = str(m.get("reply_uname"));
                c.replyCon = str(m.get("reply_con"));
            }
            comments.add(c);
            nextComment = Math.max(nextComment, c.id + 1);
        }
    }

    synchronized void setting(String key, String value) {
        if (settings.containsKey(key)) {
            settings.put(key, value);
        } else if (value == null) {
            online.remove(key);
        } else {
            online.put(key, value);
        }
    }

    synchronized Upload avatar(String name) {
        return avatars.get(name);
    }

    /** A String is sent as it is, anything else as JSON; null means no such path. */
    synchronized Object answer(String path, Map<String, String> p, Map<String, Upload> files) {
        switch (path) {
            case "/yulu/andriod30/checkOnlineConfig.php":
                return "off".equals(settings.get("online")) ? "no" : new LinkedHashMap<>(online);
            case "/yulu/andriod30/checkUpdate.php":
                return obj("type", settings.get("update_type"), "url", update.get("url"),
                        "version", settings.get("update_version"), "status", settings.get("update_status"),
                        "title", update.get("title"), "msg", update.get("msg"));
            case "/yulu/andriod30/checkOtherApp.php": {
                Map<String, Object> m = obj("url", otherApp.get("url"), "id", otherApp.get("id"),
                        "status", settings.get("other_app_status"));
                for (String k : new String[]{"title", "msg", "btn_cancel", "btn_confirm", "icon_url"}) {
                    m.put(k, otherApp.get(k));
                }
                return m;
            }
            case "/yulu/andriod20/notice/checkNotice.php": {
                User u = users.get(p.get("uid"));
                return u == null ? "no" : obj("zan_num", u.unreadZan, "comm_num", u.unreadComm);
            }
            case "/yulu/andriod20/notice/clearNotice.php":
                return clearNotice(users.get(p.get("uid")), p.get("t"));
            case "/yulu/andriod30/index30.php":
                return quotes(p);
            case "/yulu/andriod10/cate19.php":
            case "/yulu/andriod20/cate22.php":
                return cates;
            case "/xinyu_favo/sync.php":
                return favoSync(p);
            case "/yulu/tongji/xinyuShareTongji.php": {
                Integer n = shares.get(p.get("type"));
                shares.put(p.get("type"), n == null ? 1 : n + 1);
                return "ok";
            }
            case "/yulu/andriod20/article22.php":
            case "/yulu/andriod10/article.php":
                return articles(p);
            case "/yulu/andriod20/login.php":
                return login(p);
            case "/yulu/andriod20/user/modify_nick.php":
                return modifyNick(users.get(p.get("uid")), p.get("nick_name"));
            case "/yulu/andriod20/user/modify_header.php":
                return modifyHeader(users.get(p.get("uid")), files.get("file"));
            case "/xinyu_favo/localToServer.php":
                return localToServer(users.get(p.get("user_uuid")), p.get("favo_data"));
            case "/xinyu_favo/serverToLocal.php": {
                User u = users.get(p.get("user_uuid"));
                List<Object> l = new ArrayList<>();
                if (u != null) {
                    for (Map<String, Object> f : u.favos.values()) {
                        l.add(new LinkedHashMap<>(f));
                    }
                }
                return l;
            }
            case "/yulu/andriod20/topic/topic.php":
                return topics(p);
            case "/yulu/andriod20/topic/topic_info.php": {
                Map<String, Object> t = topic(num(p.get("id")));
                return t == null ? "nodata"
                        : obj("id", t.get("id"), "title", t.get("title"), "pic", t.get("pic"), "cTime", t.get("cTime"));
            }
            case "/yulu/andriod20/topic/topic_comm_list.php":
                return commentList(num(p.get("id")), p.get("lastId"));
            case "/yulu/andriod20/topic/topic_comm.php":
                return comment(p);
            case "/yulu/andriod20/topic/topic_comm_zan.php":
                return like(p);
            case "/yulu/andriod20/topic/topic_comm_jubao.php": {
                if (liveComment(num(p.get("comm_id"))) == null) {
                    return "no";
                }
                return reports.add(p.get("uid") + "/" + num(p.get("comm_id"))) ? "ok" : "already";
            }
            case "/yulu/andriod20/topic/topic_comm_del.php":
                return deleteComment(p);
            case "/yulu/andriod20/topic/user_comm_list.php":
            case "/yulu/andriod20/notice/user_reply_list.php":
                return userComments(path.endsWith("user_comm_list.php"), p.get("uid"), p.get("lastId"));
            case "/yulu/andriod20/notice/user_zan_list.php":
                return userLikes(p.get("uid"), p.get("lastId"));
            case "/yulu/andriod20/diary/list.php":
                return diaryList(diaryUser(p), p.get("day"));
            case "/yulu/andriod20/diary/cal.php":
                return diaryMonth(diaryUser(p), p.get("ym"));
            case "/yulu/andriod20/diary/detail.php": {
                Diary d = p.containsKey("day") ? diaryOn(diaryUser(p), date(p.get("day"))) : diary(diaryUser(p), p.get("id"));
                return d == null ? "nodata" : obj("id", str(d.id), "day", str(d.day), "mood", d.mood, "con", d.con);
            }
            case "/yulu/andriod20/diary/del.php": {
                Diary d = diary(diaryUser(p), p.get("id"));
                return d != null && diaries.remove(d) ? "yes" : "no";
            }
            case "/yulu/andriod20/diary/doPost.php":
                return diaryPost(p);
            case "/yulu/andriod30/cal.php":
                return todayCard();
            case "/yulu/andriod30/wall.php":
                return walls;
            default:
                return null;
        }
    }

    private Object clearNotice(User u, String t) {
        if (u == null) {
            return "no";
        }
        if ("zan".equals(t)) {
            u.unreadZan = 0;
        } else if ("comm".equals(t)) {
            u.unreadComm = 0;
        } else {
            return "no";
        }
        return "ok";
    }

    // ---- quotes, articles, topics ----

    private Object quotes(Map<String, String> p) {
        String cid = p.get("cid") == null ? "" : p.get("cid");
        List<Map<String, Object>> all = channels.containsKey(cid) ? channels.get(cid)
                : Collections.<Map<String, Object>>emptyList();
        if (p.containsKey("lastId") || p.containsKey("p")) {
            List<Map<String, Object>> page;
            long last = num(p.get("lastId"));
            if (last > 0) {
                page = below(all, last, false);
                page = page.subList(0, Math.min(PAGE, page.size()));
            } else {
                int from = (int) Math.min(all.size(), Math.max(0, (num(p.get("p")) - 1) * PAGE));
                page = all.subList(from, Math.min(all.size(), from + PAGE));
            }
            if (page.isEmpty()) {
                return "nodata";
            }
            List<Object> rows = new ArrayList<>();
            for (Map<String, Object> q : page) {
                rows.add(quoteRow(q, cid));
            }
            return rows;
        }
        long bookmark = num(p.get("bookmarkId"));
        List<Map<String, Object>> page = bookmark > 0 ? below(all, bookmark, true) : all;
        List<Object> rows = new ArrayList<>();
        for (Map<String, Object> q : page.subList(0, Math.min(PAGE, page.size()))) {
            rows.add(quoteRow(q, cid));
        }
        String ad = settings.get("nativeAd");
        if (!"off".equalsIgnoreCase(ad)) {
            // The ad slots never end the page: the next page is asked for after the last row's id.
            if (rows.size() > 3) {
                rows.add(3, obj("id", "100000001"));
            }
            if (rows.size() > 8) {
                rows.add(8, obj("id", "100000002"));
            }
        }
        return obj("nativeAd", ad, "is_v", settings.get("is_v"), "rows", rows);
    }

    private static Map<String, Object> quoteRow(Map<String, Object> q, String cid) {
        Map<String, Object> r = new LinkedHashMap<>();
        for (String k : new String[]{"id", "weibo_id", "title", "timeStr", "cTime", "content_type", "pic", "pic_w",
                "pic_h", "pic_t"}) {
            r.put(k, str(q.get(k)));
        }
        r.put("cate_id", cid);
        r.put("uname", str(q.get("uname")));
        r.put("userPic", str(q.get("userPic")));
        if ("video".equals(q.get("content_type"))) {
            r.put("web_url", str(q.get("web_url")));
            r.put("mp4_url", str(q.get("mp4_url")));
            r.put("play_type", str(q.get("play_type")));
        }
        return r;
    }

    private Object articles(Map<String, String> p) {
        List<Map<String, Object>> page = page(articles, p);
        if (page == null) {
            return "nodata";
        }
        List<Object> rows = new ArrayList<>();
        for (Map<String, Object> a : page) {
            rows.add(obj("id", str(a.get("id")), "weibo_id", str(a.get("weibo_id")), "title", a.get("title"),
                    "cTime", a.get("cTime"), "pic", a.get("pic"), "cate_id", "article"));
        }
        return rows;
    }

    private Object topics(Map<String, String> p) {
        List<Map<String, Object>> page = page(topics, p);
        if (page == null) {
            return "nodata";
        }
        List<Object> rows = new ArrayList<>();
        for (Map<String, Object> t : page) {
            long id = num(t.get("id"));
            int n = 0;
            for (Comment c : comments) {
                if (c.topicId == id && !c.deleted) {
                    n++;
                }
            }
            rows.add(obj("id", str(id), "title", t.get("title"), "cTime", t.get("cTime"), "comm_num", str(n),
                    "pic", t.get("pic")));
        }
        return rows;
    }

    /** ?id=<last> gives the page after it (null when empty), ?bookmarkId= the page from that row. */
    private static List<Map<String, Object>> page(List<Map<String, Object>> all, Map<String, String> p) {
        List<Map<String, Object>> l;
        if (p.containsKey("id")) {
            l = below(all, num(p.get("id")), false);
            if (l.isEmpty()) {
                return null;
            }
        } else if (num(p.get("bookmarkId")) > 0) {
            l = below(all, num(p.get("bookmarkId")), true);
        } else {
            l = all;
        }
        return l.subList(0, Math.min(PAGE, l.size()));
    }

    private Map<String, Object> topic(long id) {
        for (Map<String, Object> t : topics) {
            if (num(t.get("id")) == id) {
                return t;
            }
        }
        return null;
    }

    // ---- users and favourites ----

    private Object login(Map<String, String> p) {
        String plat = p.get("plat_name"), platUid = p.get("plat_uid");
        if (empty(plat) || empty(platUid)) {
            return obj("err", "1", "info", "登录信息不完整");
        }
        User u = null;
        for (User x : users.values()) {
            if (x.platName.equals(plat) && x.platUid.equals(platUid)) {
                u = x;
            }
        }
        String status = "login";
        if (u == null) {
            status = "reg";
            u = new User();
            u.uuid = UUID.nameUUIDFromBytes((plat + ":" + platUid).getBytes(java.nio.charset.StandardCharsets.UTF_8))
                    .toString();
            u.platName = plat;
            u.platUid = platUid;
            u.nick = empty(p.get("nick_name")) ? "心语用户" + (users.size() + 1) : p.get("nick_name");
            u.pic = empty(p.get("profile_img")) ? IMG + "/pic/100x100/user_default.jpg" : p.get("profile_img");
            u.gender = p.get("gender") == null ? "" : p.get("gender");
            users.put(u.uuid, u);
        }
        return obj("user_uuid", u.uuid, "plat_name", u.platName, "plat_uid", u.platUid, "nick_name", u.nick,
                "profile_img", u.pic, "gender", u.gender, "status", status);
    }

    private Object modifyNick(User u, String nick) {
        if (u == null || empty(nick) || nick.trim().isEmpty()) {
            return "no";
        }
        nick = nick.trim();
        for (User x : users.values()) {
            if (x != u && nick.equals(x.nick)) {
                return "repeat";
            }
        }
        u.nick = nick;
        return "ok";
    }

    private Object modifyHeader(User u, Upload file) {
        if (u == null || file == null || file.bytes.length == 0) {
            return "no";
        }
        boolean jpeg = (file.type != null && file.type.contains("jpeg"))
                || (file.name != null && file.name.toLowerCase(Locale.ROOT).matches(".*\\.jpe?g"));
        String name = "avatar_" + (nextAvatar++) + (jpeg ? ".jpg" : ".png");
        avatars.put(name, new Upload(file.bytes, jpeg ? "image/jpeg" : "image/png", name));
        u.pic = IMG + "/avatar/" + name;
        return u.pic;
    }

    private Object favoSync(Map<String, String> p) {
        User u = users.get(p.get("user_uuid"));
        String newsId = p.get("news_id");
        if (u == null || empty(newsId)) {
            return "no";
        }
        u.favos.remove(newsId);
        if ("add".equals(p.get("sync_type"))) {
            Map<String, Object> f = new LinkedHashMap<>();
            for (String k : FAVO_KEYS) {
                f.put(k, p.get(k) == null ? "" : p.get(k));
            }
            u.favos.put(newsId, f);
        } else if (!"del".equals(p.get("sync_type"))) {
            return "no";
        }
        return "ok";
    }

    private Object localToServer(User u, String data) {
        if (u == null || data == null) {
            return "no";
        }
        Object parsed;
        try {
            parsed = Json.parse(data);
        } catch (RuntimeException e) {
            return "no";
        }
        if (!(parsed instanceof List)) {
            return "no";
        }
        for (Object o : (List<?>) parsed) {
            if (!(o instanceof Map)) {
                continue;
            }
            Map<String, Object> row = map(o);
            String newsId = str(row.get("news_id"));
            if (newsId.isEmpty() || u.favos.containsKey(newsId)) {
                continue;
            }
            Map<String, Object> f = new LinkedHashMap<>();
            for (String k : FAVO_KEYS) {
                f.put(k, str(row.get(k)));
            }
            u.favos.put(newsId, f);
        }
        return "ok";
    }

    // ---- comments, likes, reports, notices ----

    private Object commentList(long topicId, String lastId) {
        List<Comment> all = new ArrayList<>();
        for (Comment c : comments) {
            if (c.topicId == topicId && !c.deleted) {
                all.add(c);
            }
        }
        Collections.sort(all, NEWEST_COMMENT);
        List<Object> rows = new ArrayList<>();
        if (!empty(lastId)) {
            for (Comment c : all) {
                if (c.id < num(lastId) && rows.size() < PAGE) {
                    rows.add(commentRow(c));
                }
            }
            return rows.isEmpty() ? "nodata" : rows;
        }
        if (all.isEmpty()) {
            return "nodata";
        }
        List<Comment> hot = new ArrayList<>();
        for (Comment c : all) {
            if (c.zan > 0) {
                hot.add(c);
            }
        }
        Collections.sort(hot, new Comparator<Comment>() {
            @Override
            public int compare(Comment a, Comment b) {
                return a.zan != b.zan ? b.zan - a.zan : Long.compare(b.id, a.id);
            }
        });
        if (!hot.isEmpty()) {
            rows.add(obj("id", "hot"));
            for (Comment c : hot.subList(0, Math.min(3, hot.size()))) {
                rows.add(commentRow(c));
            }
        }
        rows.add(obj("id", "new"));
        for (Comment c : all.subList(0, Math.min(PAGE, all.size()))) {
            rows.add(commentRow(c));
        }
        return rows;
    }

    private static Map<String, Object> commentRow(Comment c) {
        return obj("id", str(c.id), "topic_id", str(c.topicId), "uid", c.uid, "uname", c.uname, "upic", c.upic,
                "con", c.con, "cTime", c.cTime, "zan_num", str(c.zan), "reply_uid", c.replyUid,
                "reply_uname", c.replyUname, "reply_con", c.replyCon);
    }

    private Object comment(Map<String, String> p) {
        User u = users.get(p.get("uid"));
        if (u == null) {
            return obj("err", "1", "info", "请先登录！");
        }
        String con = p.get("con") == null ? "" : p.get("con").trim();
        if (con.isEmpty()) {
            return obj("err", "2", "info", "评论内容不能为空");
        }
        if (topic(num(p.get("topic_id"))) == null) {
            return obj("err", "3", "info", "话题不存在");
        }
        Comment c = new Comment();
        c.id = nextComment++;
        c.topicId = num(p.get("topic_id"));
        c.uid = u.uuid;
        c.uname = empty(p.get("uname")) ? u.nick : p.get("uname");
        c.upic = empty(p.get("upic")) ? u.pic : p.get("upic");
        c.con = con;
        c.cTime = now();
        if (!empty(p.get("reply_uid"))) {
            c.replyId = str(p.get("reply_id"));
            c.replyUid = p.get("reply_uid");
            c.replyUname = str(p.get("reply_uname"));
            c.replyCon = str(p.get("reply_con"));
            User to = users.get(c.replyUid);
            if (to != null && to != u) {
                to.unreadComm++;
            }
        }
        comments.add(c);
        return commentRow(c);
    }

    private Object like(Map<String, String> p) {
        Comment c = liveComment(num(p.get("zan_id")));
        User u = users.get(p.get("uid"));
        if (c == null || u == null) {
            return "no";
        }
        for (Like l : likes) {
            if (l.commId == c.id && l.uid.equals(u.uuid)) {
                return "already";
            }
        }
        Like l = new Like();
        l.id = nextLike++;
        l.commId = c.id;
        l.uid = u.uuid;
        l.uname = empty(p.get("uname")) ? u.nick : p.get("uname");
        l.upic = empty(p.get("upic")) ? u.pic : p.get("upic");
        l.cTime = now();
        likes.add(l);
        c.zan++;
        User author = users.get(c.uid);
        if (author != null && author != u) {
            author.unreadZan++;
        }
        return "ok";
    }

    private Object deleteComment(Map<String, String> p) {
        Comment c = liveComment(num(p.get("comm_id")));
        User author = c == null ? null : users.get(c.uid);
        if (author == null || !author.platName.equals(p.get("pn")) || !author.platUid.equals(p.get("pu"))) {
            return "no";
        }
        c.deleted = true;
        return "ok";
    }

    /** The user's own comments, or the replies to the user. */
    private Object userComments(boolean own, String uid, String lastId) {
        List<Comment> all = new ArrayList<>();
        for (Comment c : comments) {
            if (!c.deleted && (own ? c.uid.equals(uid) : c.replyUid.equals(uid) && !c.uid.equals(uid))) {
                all.add(c);
            }
        }
        Collections.sort(all, NEWEST_COMMENT);
        List<Object> rows = new ArrayList<>();
        for (Comment c : all) {
            if ((empty(lastId) || c.id < num(lastId)) && rows.size() < PAGE) {
                rows.add(own ? obj("id", str(c.id), "con", c.con, "cTime", c.cTime, "reply_uid", c.replyUid,
                        "reply_uname", c.replyUname, "reply_con", c.replyCon, "type_id", str(c.topicId))
                        : obj("id", str(c.id), "upic", c.upic, "uname", c.uname, "cTime", c.cTime, "con", c.con,
                        "reply_uname", c.replyUname, "reply_con", c.replyCon, "type_id", str(c.topicId)));
            }
        }
        return rows.isEmpty() ? "nodata" : rows;
    }

    private Object userLikes(String uid, String lastId) {
        List<Object> rows = new ArrayList<>();
        for (int i = likes.size() - 1; i >= 0 && rows.size() < PAGE; i--) {
            Like l = likes.get(i);
            Comment c = liveComment(l.commId);
            if (c == null || !c.uid.equals(uid) || l.uid.equals(uid) || (!empty(lastId) && l.id >= num(lastId))) {
                continue;
            }
            rows.add(obj("id", str(l.id), "upic", l.upic, "uname", l.uname, "cTime", l.cTime, "zan_uname", c.uname,
                    "zan_con", c.con, "type_id", str(c.topicId)));
        }
        return rows.isEmpty() ? "nodata" : rows;
    }

    private Comment liveComment(long id) {
        for (Comment c : comments) {
            if (c.id == id && !c.deleted) {
                return c;
            }
        }
        return null;
    }

    private static final Comparator<Comment> NEWEST_COMMENT = new Comparator<Comment>() {
        @Override
        public int compare(Comment a, Comment b) {
            return Long.compare(b.id, a.id);
        }
    };

    // ---- diary ----

    private User diaryUser(Map<String, String> p) {
        User u = users.get(p.get("uid"));
        return u != null && u.platUid.equals(p.get("pd")) ? u : null;
    }

    /** The user's diaries, newest day first. */
    private List<Diary> diaries(User u) {
        List<Diary> l = new ArrayList<>();
        for (Diary d : diaries) {
            if (u != null && d.uid.equals(u.uuid)) {
                l.add(d);
            }
        }
        Collections.sort(l, new Comparator<Diary>() {
            @Override
            public int compare(Diary a, Diary b) {
                return Long.compare(b.day, a.day);
            }
        });
        return l;
    }

    private Object diaryList(User u, String before) {
        List<Diary> all = diaries(u);
        List<Object> rows = new ArrayList<>();
        for (int i = 0; i < all.size() && rows.size() < PAGE; i++) {
            Diary d = all.get(i);
            if (!empty(before) && d.day >= num(before)) {
                continue;
            }
            LocalDate day = localDate(d.day);
            boolean starts = i == 0 || !localDate(all.get(i - 1).day).withDayOfMonth(1).equals(day.withDayOfMonth(1));
            rows.add(obj("id", str(d.id), "day", str(d.day), "mood", d.mood, "con_short", shorten(d.con),
                    "month_title", starts ? day.getYear() + "年" + day.getMonthValue() + "月" : "no"));
        }
        return rows.isEmpty() ? "nodata" : rows;
    }

    private Object diaryMonth(User u, String ym) {
        List<Diary> all = diaries(u);
        Collections.reverse(all);
        List<Object> rows = new ArrayList<>();
        for (Diary d : all) {
            LocalDate day = localDate(d.day);
            if ((day.getYear() + "-" + day.getMonthValue()).equals(ym)) {
                rows.add(obj("ymd", day.getYear() + "-" + day.getMonthValue() + "-" + day.getDayOfMonth(),
                        "mood", d.mood, "md", day.getMonthValue() + "." + day.getDayOfMonth(), "id", str(d.id),
                        "con_short", shorten(d.con), "day", str(d.day)));
            }
        }
        return rows.isEmpty() ? "nodata" : rows;
    }

    private Diary diary(User u, String id) {
        for (Diary d : diaries(u)) {
            if (d.id == num(id)) {
                return d;
            }
        }
        return null;
    }

    private Diary diaryOn(User u, LocalDate date) {
        for (Diary d : diaries(u)) {
            if (date != null && localDate(d.day).equals(date)) {
                return d;
            }
        }
        return null;
    }

    private Object diaryPost(Map<String, String> p) {
        User u = diaryUser(p);
        if (u == null) {
            return obj("err", "1", "info", "请先登录！");
        }
        if (!MOODS.contains(p.get("mood"))) {
            return obj("err", "2", "info", "请选择一个心情");
        }
        String con = p.get("con") == null ? "" : p.get("con").trim();
        if (con.isEmpty()) {
            return obj("err", "3", "info", "请输入今天的日记");
        }
        LocalDate date = date(p.get("date"));
        if (date == null) {
            return obj("err", "4", "info", "日期不正确");
        }
        Diary same = diaryOn(u, date);
        Diary d = same;
        if (!empty(p.get("diary_id"))) {
            d = diary(u, p.get("diary_id"));
            if (d == null) {
                return obj("err", "5", "info", "日记不存在");
            }
            if (same != null && same != d) {
                return obj("err", "6", "info", "这一天已经写过日记了");
            }
        }
        if (d == null) {
            d = new Diary();
            d.id = nextDiary++;
            d.uid = u.uuid;
            diaries.add(d);
        }
        d.day = date.atStartOfDay(ZoneId.systemDefault()).toEpochSecond();
        d.mood = p.get("mood");
        d.con = con;
        return obj("id", str(d.id), "day", str(d.day), "mood", d.mood, "con_short", shorten(d.con));
    }

    private static String shorten(String con) {
        String s = con.replaceAll("\\s+", " ");
        return s.codePointCount(0, s.length()) <= 40 ? s : s.substring(0, s.offsetByCodePoints(0, 40)) + "…";
    }

    // ---- today's card ----

    private Object todayCard() {
        LocalDate today = LocalDate.now();
        String lunar = Lunar.of(today);
        List<?> should = (List<?>) card.get("should"), title = (List<?>) card.get("title");
        int n = today.getDayOfYear();
        String[] week = {"星期一", "星期二", "星期三", "星期四", "星期五", "星期六", "星期日"};
        DayOfWeek dow = today.getDayOfWeek();
        return obj("lunar", lunar == null ? str(card.get("lunar_fallback")) : "农历" + lunar,
                "month", CN_NUM[today.getMonthValue() - 1] + "月",
                "month_en", today.getMonth().getDisplayName(TextStyle.FULL, Locale.ENGLISH),
                "week", week[dow.getValue() - 1], "day", str(today.getDayOfMonth()),
                "should", str(should.get(n % should.size())), "title", str(title.get(n % title.size())),
                "ymd", today.getYear() + "/" + today.getMonthValue() + "/" + today.getDayOfMonth(),
                "month_num", today.getMonthValue());
    }

    // ---- helpers ----

    /** Rows of a list sorted by id, newest first, whose id is below (or at) the given one. */
    private static List<Map<String, Object>> below(List<Map<String, Object>> all, long id, boolean inclusive) {
        for (int i = 0; i < all.size(); i++) {
            long x = num(all.get(i).get("id"));
            if (x < id || (inclusive && x == id)) {
                return all.subList(i, all.size());
            }
        }
        return Collections.emptyList();
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> byIdDesc(Object list) {
        List<Map<String, Object>> l = new ArrayList<>();
        for (Object o : (List<Object>) list) {
            l.add((Map<String, Object>) o);
        }
        Collections.sort(l, new Comparator<Map<String, Object>>() {
            @Override
            public int compare(Map<String, Object> a, Map<String, Object> b) {
                return Long.compare(num(b.get("id")), num(a.get("id")));
            }
        });
        return l;
    }

    private static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            m.put((String) kv[i], kv[i + 1]);
        }
        return m;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> map(Object o) {
        return (Map<String, Object>) o;
    }

    static String str(Object o) {
        if (o == null) {
            return "";
        }
        if (o instanceof Double && (Double) o == Math.rint((Double) o)) {
            return Long.toString(((Double) o).longValue());
        }
        return o.toString();
    }

    /** A decimal integer, or -1. */
    private static long num(Object o) {
        try {
            return Long.parseLong(str(o).trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private static boolean empty(String s) {
        return s == null || s.isEmpty();
    }

    private static LocalDate date(String ymd) {
        try {
            return LocalDate.parse(ymd);
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static LocalDate localDate(long epochSeconds) {
        return Instant.ofEpochSecond(epochSeconds).atZone(ZoneId.systemDefault()).toLocalDate();
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(new Date());
    }
}
