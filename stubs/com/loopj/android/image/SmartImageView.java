package com.loopj.android.image;

import android.content.ContentUris;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract;
import android.util.AttributeSet;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;

/**
 * Stand-in for the SmartImageView widget of the loopj image library: an ImageView that shows a
 * contact's photo, read at once from the phone's contacts provider, or the fallback drawable when
 * the contact has no photo or there is no such contact.
 */
public class SmartImageView extends ImageView {

	public SmartImageView(Context context) {
		super(context);
	}

	public SmartImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SmartImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Shows the photo of the contact with this id. Ids of 0 or less name no contact and show the
	 * fallback at once, as does a contact without a photo or a photo that cannot be decoded.
	 */
	public void setImageContact(long contactId, int fallbackResource) {
		Bitmap photo = null;
		if (contactId > 0) {
			photo = loadContactPhoto(contactId);
		}
		if (photo != null) {
			setImageBitmap(photo);
		} else {
			setImageResource(fallbackResource);
		}
	}

	private Bitmap loadContactPhoto(long contactId) {
		Uri contactUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId);
		InputStream input = null;
		try {
			input = ContactsContract.Contacts.openContactPhotoInputStream(getContext().getContentResolver(), contactUri);
			if (input == null) {
				return null;
			}
			return BitmapFactory.decodeStream(input);
		} catch (RuntimeException e) {
			// A missing provider or a refused read shows the fallback.
			return null;
		} finally {
			if (input != null) {
				try {
					input.close();
				} catch (IOException e) {
				}
			}
		}
	}
}
