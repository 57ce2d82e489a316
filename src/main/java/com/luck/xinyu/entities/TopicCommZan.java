/*
 * Records one like on a comment under a topic as a row of topic_comm_zan_tb. It uses the same
 * topic_id, comm_id and uid columns as the report record; toString dumps the fields and
 * getJSONObject copies them under their column names.
 */
package com.luck.xinyu.entities;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.util.LogUtil;
import org.xutils.db.annotation.Column;
import org.xutils.db.annotation.Table;

/**
 * 话题评论赞
 */
@Table(name = "topic_comm_zan_tb")
public class TopicCommZan {
    @Column(name = "id", isId = true)
    private int id;
    @Column(name = "topic_id")
    public String topic_id;
    @Column(name = "comm_id")
    public String comm_id;
    @Column(name = "uid")
    public String uid;

    @Override
    public String toString() {
        return "Parent{" +
                "id=" + id +
                ", topic_id='" + topic_id + '\'' +
                ", comm_id='" + comm_id + '\'' +
                ", uid='" + uid + '\'' +
                '}';
    }

    public JSONObject getJSONObject() {
        JSONObject jo = new JSONObject();
        try {
            jo.put("id", id);
            jo.put("topic_id", topic_id);
            jo.put("comm_id", comm_id);
            jo.put("uid", uid);
        } catch (JSONException e) {
            // Any JSONException is logged at debug level, and the object is still returned with
            // whatever keys were put before the failure.
            LogUtil.d("DefaultListItem.toString JSONException: " + e.getMessage());
        }
        return jo;
    }
}
