/*
 * Keeps app-wide lists of videos, posts and comments in memory, and offers helpers to show a
 * custom toast and to find or recreate storage folders. Each list must be created by its start or
 * init method before items are added, or the add throws a NullPointerException. Comments arrive as
 * a raw JSON array through createComments, are parsed into Comment objects by buildComments, and
 * are then filtered by parent with getComments. getCommentsSize reads the raw array, not the
 * parsed list.
 */
package com.quasara.android;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Environment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quasara.android.data.entities.Comment;
import com.quasara.android.data.entities.Post;
import com.quasara.android.data.entities.Video;
import com.quasara.android.util.StorageUtil;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class Quasara extends Application {

    /** Held only by this app: its receivers take their internal broadcasts from no other. */
    public static final String BROADCAST_PERMISSION = "com.quasara.android.permission.BROADCAST";

    /**
     * Created on the first getInstance call; the lists below live on this one object and are
     * shared by every caller of getInstance.
     */
    private static Quasara mInstance = null;

    // videos
    private ArrayList<Video> mVideos;

    // posts
    private ArrayList<Post> mPosts;

    // comments
    private JSONArray mComments;

    /**
     * Parsed from mComments by buildComments and null until that runs, so getComments must only be
     * called after it.
     */
    private ArrayList<Comment> mCommentsList;

    public static Quasara getInstance() {
        if (mInstance == null) {
            mInstance = new Quasara();
        }
        return mInstance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    public void showToast(Context context, String msg, int duration) {
        Toast toast = getToast(context, msg, duration);
        toast.show();
    }

    public Toast getToast(Context context, String msg, int duration) {
        Toast toast = new Toast(context);

        // The context must be an Activity; for any other Context, such as the application itself,
        // this cast throws ClassCastException.
        LayoutInflater inflater = ((Activity) context).getLayoutInflater();
        LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.toast, null);

        TextView text = (TextView) layout.findViewById(R.id.text);
        text.setText(msg);

        // Anchors the toast at the bottom centre, lifted 40 pixels from the edge.
        toast.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 40);
        toast.setDuration(duration);
        toast.setView(layout);

        return toast;
    }

    /**
     * Returns the thumb folder inside the hidden .Quasara folder; if thumb is missing or is not a
     * directory, the whole .Quasara tree is deleted before thumb is recreated.
     */
    public File getDefaultFolder() {
        File dir = new File(Environment.getExternalStorageDirectory(),
                ".Quasara");

        File aux = new File(dir, "thumb");
        if (!aux.exists() || !aux.isDirectory()) {
            StorageUtil.deleteDirectory(dir);
            aux.mkdirs();
        }
        return aux;
    }

    /**
     * If the Quasara path under Pictures is missing or is not a directory, whatever is there is
     * deleted and the directory is recreated.
     */
    public File getDefaultGalleryFolder() {
        File aux = new File(
                Environment
                        .getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                "Quasara");
        if (!aux.exists() || !aux.isDirectory()) {
            StorageUtil.deleteDirectory(aux);
            aux.mkdirs();
        }
        return aux;
    }

    public void startVideos() {
        mVideos = new ArrayList<Video>();
    }

    public void addVideo(Video p) {
        mVideos.add(p);
    }

    public ArrayList<Video> getVideos() {
        return mVideos;
    }

    public void startPosts() {
        mPosts = new ArrayList<Post>();
    }

    /**
     * Adds the post only if no held post has the same id, so loading an overlapping page twice
     * adds no duplicates; the check scans the whole list on every call.
     */
    public void addPost(Post p) {
        boolean result = false;
        for (Post aux : mPosts) {
            if (aux.getId() == p.getId()) {
                result = true;
            }
        }
        if (!result) {
            mPosts.add(p);
        }
    }

    public ArrayList<Post> getPosts() {
        return mPosts;
    }

    public void initComments() {
        mComments = new JSONArray();
    }

    /**
     * Returns a new list of the parsed comments whose parent equals the argument, in array order;
     * for parents 0, 5, 5 a call with 5 returns the last two.
     */
    public ArrayList<Comment> getComments(long parent) {
        ArrayList<Comment> aux = new ArrayList<Comment>();
        for (Comment comment : mCommentsList) {
            if (comment.getParent() == parent) {
                aux.add(comment);
            }
        }
        return aux;
    }

    public int getCommentsSize() {
        return mComments.length();
    }

    public void createComments(JSONArray array) {
        mComments = array;
    }

    /**
     * Replaces the parsed list on each call. An entry missing any of the five keys, or holding a
     * value of the wrong type, throws inside the try and is skipped. So for three entries where
     * one lacks date, the list holds two while getCommentsSize still reports three.
     */
    public void buildComments() {
        mCommentsList = new ArrayList<Comment>();
        for (int j = 0; j < mComments.length(); j++) {
            try {
                JSONObject jsonObj = mComments.getJSONObject(j);
                long _id = jsonObj.getLong("id"); // id
                String _author = jsonObj.getString("name"); // name
                String _date = jsonObj.getString("date"); // date
                String _comment = jsonObj.getString("content"); // content
                long _parent = jsonObj.getLong("parent"); // parent
                mCommentsList.add(new Comment(_id, _author, _date, _comment,
                        _parent));
            } catch (Exception e) {
            }
        }
    }

}
