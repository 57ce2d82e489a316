/*
 * Maps one saved post to a row of favo_weibo_tb through xUtils annotations, with an int key
 * column. The other columns are title, picture fields, category, author name and picture, and two
 * time fields, all stored as strings. toString renders every field for logging. getJSONObject
 * builds a JSONObject whose keys equal the column names, so a row read from the table can be
 * handed on as JSON.
 */
package com.luck.xinyu.entities;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.util.LogUtil;
import org.xutils.db.annotation.Column;
import org.xutils.db.annotation.Table;

/**
 * 微博
 */
@Table(name = "favo_weibo_tb")
public class Weibo {
    /**
     * Key column of the table; it is private with no accessor in this class, and its value leaves
     * the object through toString and getJSONObject.
     */
    @Column(name = "id", isId = true)
    private int id;
    @Column(name = "news_id")
    public String news_id;
    @Column(name = "title")
    public String title;
    @Column(name = "pic")
    public String pic;
    @Column(name = "pic_w")
    public String pic_w;
    @Column(name = "pic_h")
    public String pic_h;
    @Column(name = "pic_t")
    public String pic_t;
    @Column(name = "cate_id")
    public String cate_id;
    @Column(name = "uname")
    public String uname;
    @Column(name = "userPic")
    public String userPic;
    @Column(name = "cTime")
    public String cTime;
    @Column(name = "timeStr")
    public String timeStr;

    @Override
    public String toString() {
        return "Parent{" +
                "id=" + id +
                ", news_id='" + news_id + '\'' +
                ", title='" + title + '\'' +
                ", pic='" + pic + '\'' +
                ", pic_w='" + pic_w + '\'' +
                ", pic_h='" + pic_h + '\'' +
                ", pic_t='" + pic_t + '\'' +
                ", cate_id='" + cate_id + '\'' +
                ", uname='" + uname + '\'' +
                ", userPic='" + userPic + '\'' +
                ", cTime='" + cTime + '\'' +
                ", timeStr='" + timeStr + '\'' +
                '}';
    }

    /**
     * An unset field is omitted rather than written as JSON null, because put with a null value
     * removes the key. The id, being an int, is put first and is always present.
     */
    public JSONObject getJSONObject() {
        JSONObject jo = new JSONObject();
        try {
            jo.put("id", id);
            jo.put("news_id", news_id);
            jo.put("title", title);
            jo.put("pic", pic);
            jo.put("pic_w", pic_w);
            jo.put("pic_h", pic_h);
            jo.put("pic_t", pic_t);
            jo.put("cate_id", cate_id);
            jo.put("uname", uname);
            jo.put("userPic", userPic);
            jo.put("cTime", cTime);
            jo.put("timeStr", timeStr);
        } catch (JSONException e) {
            LogUtil.d("DefaultListItem.toString JSONException: " + e.getMessage());
        }
        return jo;
    }
}
