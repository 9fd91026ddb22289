package com.dalvenex.dealbunny.android.database;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * One entry of a promotion's postbuckets: the list the post is placed in and the blog it comes
 * from. Parcelled inside CustomPromotion, so writeToParcel and the Parcel constructor must stay in
 * step.
 */
public class PostBucket implements Parcelable {

    @JsonProperty("postbucket_name")
    private String postbucketName;

    @JsonProperty("blog_name")
    private String blogName;

    /**
     * Jackson needs this no-argument constructor to build the object before it fills the fields
     * from JSON.
     */
    public PostBucket() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.postbucketName);
        dest.writeString(this.blogName);
    }

    protected PostBucket(Parcel in) {
        this.postbucketName = in.readString();
        this.blogName = in.readString();
    }

    public static final Parcelable.Creator<PostBucket> CREATOR = new Parcelable.Creator<PostBucket>() {
        public PostBucket createFromParcel(Parcel source) {
            return new PostBucket(source);
        }

        public PostBucket[] newArray(int size) {
            return new PostBucket[size];
        }
    };
}
