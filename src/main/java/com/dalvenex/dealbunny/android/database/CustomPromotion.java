/*
 * Holds one promotion post as mapped from JSON and lets it travel between Android components as a
 * Parcel. Jackson binds each snake_case key to a field through the matching @JsonProperty on the
 * field, getter and setter, and the nested PostData carries the per-post extras found under
 * "post_data". Both classes write their fields to a Parcel in one fixed order and read them back
 * in a Parcel constructor in that same order, so the two sequences must change together. Three
 * PostData getters replace a null field with an empty string or zero, while the parcel still
 * carries the raw null.
 */
package com.dalvenex.dealbunny.android.database;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

public class CustomPromotion implements Parcelable {

	/**
	 * No-argument constructor for Jackson, which creates the object empty and then fills it
	 * through the annotated setters or fields.
	 */
	public CustomPromotion() {
	}

	@JsonProperty("post_thumbnail")
	private String postThumbnail;
	@JsonProperty("blog_name")
	private String blogName;

	@JsonProperty("post_permalink")
	private String postPermalink;

	@JsonProperty("postbuckets")
	private List<PostBucket> postbuckets = new ArrayList<PostBucket>();

	@JsonProperty("post_image")
	private String postImage;
	@JsonProperty("post_data")
	private PostData postData;
	@JsonProperty("post_id")
	private Long postId;
	@JsonProperty("post_title")
	private String postTitle;
	@JsonProperty("post_date")
	private String postDate;

	@JsonProperty("post_thumbnail")
	public String getPostThumbnail() {
		return postThumbnail;
	}

	@JsonProperty("post_thumbnail")
	public void setPostThumbnail(String postThumbnail) {
		this.postThumbnail = postThumbnail;
	}

	@JsonProperty("blog_name")
	public String getBlogName() {
		return blogName;
	}

	@JsonProperty("blog_name")
	public void setBlogName(String blogName) {
		this.blogName = blogName;
	}

	@JsonProperty("post_permalink")
	public String getPostPermalink() {
		return postPermalink;
	}

	@JsonProperty("post_permalink")
	public void setPostPermalink(String postPermalink) {
		this.postPermalink = postPermalink;
	}

	@JsonProperty("postbuckets")
	public List<PostBucket> getPostbuckets() {
		return postbuckets;
	}

	@JsonProperty("postbuckets")
	public void setPostbuckets(List<PostBucket> postbuckets) {
		this.postbuckets = postbuckets;
	}

	@JsonProperty("post_image")
	public String getPostImage() {
		return postImage;
	}

	@JsonProperty("post_image")
	public void setPostImage(String postImage) {
		this.postImage = postImage;
	}

	@JsonProperty("post_data")
	public PostData getPostData() {
		return postData;
	}

	@JsonProperty("post_data")
	public void setPostData(PostData postData) {
		this.postData = postData;
	}

	@JsonProperty("post_id")
	public Long getPostId() {
		return postId;
	}

	@JsonProperty("post_id")
	public void setPostId(Long postId) {
		this.postId = postId;
	}

	@JsonProperty("post_title")
	public String getPostTitle() {
		return postTitle;
	}

	@JsonProperty("post_title")
	public void setPostTitle(String postTitle) {
		this.postTitle = postTitle;
	}

	@JsonProperty("post_date")
	public String getPostDate() {
		return postDate;
	}

	@JsonProperty("post_date")
	public void setPostDate(String postDate) {
		this.postDate = postDate;
	}

	/**
	 * Nested value under "post_data"; CustomPromotion parcels it with writeParcelable, so it may
	 * also be null there.
	 */
	public static class PostData implements Parcelable {
		@JsonProperty("comment_count")
		private Long commentCount;
		@JsonProperty("clickout_link")
		private String clickoutLink;
		@JsonProperty("comment_disable")
		private Long commentDisable;
		@JsonProperty("image_width")
		private Integer imageWidth;
		@JsonProperty("open_in_safari")
		private String openInSafari;
		@JsonProperty("subtitle")
		private String subtitle;
		@JsonProperty("item_content_link")
		private String itemContentLink;
		@JsonProperty("image_height")
		private Integer imageHeight;
		@JsonProperty("clickout_link_isre")
		private String clickoutLinkIsre;
		@JsonProperty("force_user_recommendation")
		private String forceUserRecommendation;
		@JsonProperty("show_campaignCell2")
		private Integer show_campaignCell2;
		@JsonProperty("highlight")
		private String highlight;
		@JsonProperty("comment_count")
		public Long getCommentCount() {
			return commentCount;
		}

		@JsonProperty("comment_count")
		public void setCommentCount(Long commentCount) {
			this.commentCount = commentCount;
		}

		@JsonProperty("clickout_link")
		public String getClickoutLink() {
			return clickoutLink;
		}

		@JsonProperty("clickout_link")
		public void setClickoutLink(String clickoutLink) {
			this.clickoutLink = clickoutLink;
		}

		@JsonProperty("comment_disable")
		public Long getCommentDisable() {
			return commentDisable;
		}

		@JsonProperty("comment_disable")
		public void setCommentDisable(Long commentDisable) {
			this.commentDisable = commentDisable;
		}

		@JsonProperty("image_width")
		public Integer getImageWidth() {
			return imageWidth;
		}

		@JsonProperty("image_width")
		public void setImageWidth(Integer imageWidth) {
			this.imageWidth = imageWidth;
		}

		@JsonProperty("open_in_safari")
		public String getOpenInSafari() {
			return openInSafari;
		}

		@JsonProperty("open_in_safari")
		public void setOpenInSafari(String openInSafari) {
			this.openInSafari = openInSafari;
		}

		@JsonProperty("subtitle")
		public String getSubtitle() {
			// The field is declared String, so this test is false only for null; a response
			// without "subtitle" therefore reads as "" here.
			if(subtitle instanceof String) {
				return subtitle;
			} else {
				return "";
			}
		}

		@JsonProperty("subtitle")
		public void setSubtitle(String subtitle) {
			this.subtitle = subtitle;
		}

		@JsonProperty("item_content_link")
		public String getItemContentLink() {
			return itemContentLink;
		}

		@JsonProperty("item_content_link")
		public void setItemContentLink(String itemContentLink) {
			this.itemContentLink = itemContentLink;
		}

		@JsonProperty("image_height")
		public Integer getImageHeight() {
			return imageHeight;
		}

		@JsonProperty("image_height")
		public void setImageHeight(Integer imageHeight) {
			this.imageHeight = imageHeight;
		}

		@JsonProperty("clickout_link_isre")
		public String getClickoutLinkIsre() {
			return clickoutLinkIsre;
		}

		@JsonProperty("clickout_link_isre")
		public void setClickoutLinkIsre(String clickoutLinkIsre) {
			this.clickoutLinkIsre = clickoutLinkIsre;
		}

		@JsonProperty("force_user_recommendation")
		public String getforceUserRecommendation() {
			return forceUserRecommendation;
		}

		@JsonProperty("force_user_recommendation")
		public void setForceUserRecommendation(
				String forceUserRecommendation) {
			this.forceUserRecommendation = forceUserRecommendation;
		}

		@JsonProperty("show_campaignCell2")
		public Integer getShow_campaignCell2() {
			// Same null test: a missing "show_campaignCell2" gives 0, so callers can unbox the
			// result without a null check.
			if(show_campaignCell2 instanceof Integer) {
				return show_campaignCell2;
			} else {
				return 0;
			}
		}

		@JsonProperty("show_campaignCell2")
		public void setShow_campaignCell2(Integer show_campaignCell2) {
			this.show_campaignCell2 = show_campaignCell2;
		}

		@JsonProperty("highlight")
		public String gethighlight() {
			// Returns "" when "highlight" was absent or null.
			if(highlight instanceof String) {
				return highlight;
			} else {
				return "";
			}
		}

		@JsonProperty("highlight")
		public void sethighlight(String highlight) {
			this.highlight = highlight;
		}

		/**
		 * Zero means the parcel carries no file descriptors.
		 */
		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeValue(this.commentCount);
			dest.writeString(this.clickoutLink);
			dest.writeValue(this.commentDisable);
			dest.writeValue(this.imageWidth);
			dest.writeString(this.openInSafari);
			dest.writeString(this.subtitle);
			dest.writeString(this.itemContentLink);
			dest.writeValue(this.imageHeight);
			dest.writeString(this.clickoutLinkIsre);
			dest.writeString(this.forceUserRecommendation);
			dest.writeValue(this.show_campaignCell2);
			dest.writeString(this.highlight);
		}

		public PostData() {
		}

		/**
		 * Reads the fields in exactly the order writeToParcel wrote them; readValue returns the
		 * boxed value or null, and each cast fits because writeValue stored that same boxed type.
		 */
		protected PostData(Parcel in) {
			this.commentCount = (Long) in.readValue(Long.class.getClassLoader());
			this.clickoutLink = in.readString();
			this.commentDisable = (Long) in.readValue(Long.class.getClassLoader());
			this.imageWidth = (Integer) in.readValue(Integer.class.getClassLoader());
			this.openInSafari = in.readString();
			this.subtitle = in.readString();
			this.itemContentLink = in.readString();
			this.imageHeight = (Integer) in.readValue(Integer.class.getClassLoader());
			this.clickoutLinkIsre = in.readString();
			this.forceUserRecommendation = in.readString();
			this.show_campaignCell2 = (Integer) in.readValue(Integer.class.getClassLoader());
			this.highlight = in.readString();
		}

		/**
		 * The Parcelable framework looks up this static CREATOR to rebuild PostData, here through
		 * readParcelable in CustomPromotion's Parcel constructor.
		 */
		public static final Parcelable.Creator<PostData> CREATOR = new Parcelable.Creator<PostData>() {
			public PostData createFromParcel(Parcel source) {
				return new PostData(source);
			}

			public PostData[] newArray(int size) {
				return new PostData[size];
			}
		};
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(this.postThumbnail);
		dest.writeString(this.blogName);
		dest.writeString(this.postPermalink);
		// writeTypedList writes the size and then each PostBucket's fields without class names, so
		// the reader must supply PostBucket.CREATOR, as the constructor does.
		dest.writeTypedList(this.postbuckets);
		dest.writeString(this.postImage);
		// writeParcelable stores the class name ahead of the contents, which lets readParcelable
		// find PostData's CREATOR and restore a null postData as null.
		dest.writeParcelable(this.postData, flags);
		dest.writeValue(this.postId);
		dest.writeString(this.postTitle);
		dest.writeString(this.postDate);
	}

	/**
	 * Mirrors writeToParcel step for step; reading one field out of order would hand its bytes to
	 * the next field and shift every later value.
	 */
	protected CustomPromotion(Parcel in) {
		this.postThumbnail = in.readString();
		this.blogName = in.readString();
		this.postPermalink = in.readString();
		this.postbuckets = in.createTypedArrayList(PostBucket.CREATOR);
		this.postImage = in.readString();
		this.postData = in.readParcelable(PostData.class.getClassLoader());
		this.postId = (Long) in.readValue(Long.class.getClassLoader());
		this.postTitle = in.readString();
		this.postDate = in.readString();
	}

	/**
	 * Used by the Parcelable framework to rebuild a CustomPromotion from a parcel; newArray lets
	 * it allocate typed arrays.
	 */
	public static final Parcelable.Creator<CustomPromotion> CREATOR = new Parcelable.Creator<CustomPromotion>() {
		public CustomPromotion createFromParcel(Parcel source) {
			return new CustomPromotion(source);
		}

		public CustomPromotion[] newArray(int size) {
			return new CustomPromotion[size];
		}
	};
}
