/*
 * Bridges the product gallery's image-tap callback to the commerce screens: the constructor
 * captures the product screen's pager, gallery list, photo sources, dialog, sheet and account, and
 * clicked passes all of them together with the tapped index to
 * NativeCommerceScreens.openFullGalleryIfCurrent.
 */
package com.dorrator.android;

import android.app.AlertDialog;
import android.widget.LinearLayout;

import java.util.List;

public final class NativeProductImageClick implements NativeProductGallery.ImageClicked {
	public final NativeCommerceScreens screens;
	public final NativeProductGallery pager;
	/**
	 * These arrays are held by reference, not copied, so elements the creating code stores into
	 * full, productDialog or ensurePhotoSources after construction are what the click sees.
	 */
	public final NativeCommerceScreens.FullGallery[] full;
	public final List<String> gallery;
	public final NativeCommerceScreens.ProductPhotoSources photoSources;
	public final AlertDialog[] productDialog;
	public final LinearLayout sheet;
	public final int openedAccount;
	public final Runnable[] ensurePhotoSources;

	public NativeProductImageClick(NativeCommerceScreens screens, NativeProductGallery pager, NativeCommerceScreens.FullGallery[] full, List<String> gallery, NativeCommerceScreens.ProductPhotoSources photoSources, AlertDialog[] productDialog, LinearLayout sheet, int openedAccount, Runnable[] ensurePhotoSources) {
		this.screens = screens;
		this.pager = pager;
		this.full = full;
		this.gallery = gallery;
		this.photoSources = photoSources;
		this.productDialog = productDialog;
		this.sheet = sheet;
		this.openedAccount = openedAccount;
		this.ensurePhotoSources = ensurePhotoSources;
	}

	@Override
	public final void clicked(int index) {
		// Only the index comes from the gallery; every other argument is the value captured when
		// this listener was built.
		NativeCommerceScreens.openFullGalleryIfCurrent(this.screens, this.pager, this.full, this.gallery, this.photoSources, this.productDialog, this.sheet, this.openedAccount, this.ensurePhotoSources, index);
	}
}
