/*
 * List item data that keeps a drawable and a comment alongside the name held by CommonListItem;
 * the drawable is fixed at construction, while setComment can replace the comment.
 */
package com.talletia.powersavemode.power;

import android.graphics.drawable.Drawable;

import com.talletia.powersavemode.common.datatype.CommonListItem;

public class BatyListItem extends CommonListItem {

	public BatyListItem(String refName, Drawable drawable,  String comment) {
		super(refName);
		this.drawable = drawable;
		this.comment = comment;
	}

	private Drawable drawable;
	private String comment;

	public Drawable getDrawable() {
		return drawable;
	}

	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

}
