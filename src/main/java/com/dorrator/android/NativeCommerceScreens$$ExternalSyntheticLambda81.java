package com.dorrator.android;

import android.app.AlertDialog;
import android.widget.LinearLayout;

import java.util.List;

/**
 * Adapts NativeProductGallery.ImageClicked to a static method on NativeCommerceScreens, holding
 * the nine values captured at creation. The arrays are shared by reference, so writes made through
 * them later are seen on each click.
 */
public final /* synthetic */ class NativeCommerceScreens$$ExternalSyntheticLambda81 implements NativeProductGallery.ImageClicked {
	public final /* synthetic */ NativeCommerceScreens f$0;
	public final /* synthetic */ NativeProductGallery f$1;
	public final /* synthetic */ NativeCommerceScreens.FullGallery[] f$2;
	public final /* synthetic */ List f$3;
	public final /* synthetic */ NativeCommerceScreens.ProductPhotoSources f$4;
	public final /* synthetic */ AlertDialog[] f$5;
	public final /* synthetic */ LinearLayout f$6;
	public final /* synthetic */ int f$7;
	public final /* synthetic */ Runnable[] f$8;

	public /* synthetic */ NativeCommerceScreens$$ExternalSyntheticLambda81(NativeCommerceScreens nativeCommerceScreens, NativeProductGallery nativeProductGallery, NativeCommerceScreens.FullGallery[] fullGalleryArr, List list, NativeCommerceScreens.ProductPhotoSources productPhotoSources, AlertDialog[] alertDialogArr, LinearLayout linearLayout, int i, Runnable[] runnableArr) {
		this.f$0 = nativeCommerceScreens;
		this.f$1 = nativeProductGallery;
		this.f$2 = fullGalleryArr;
		this.f$3 = list;
		this.f$4 = productPhotoSources;
		this.f$5 = alertDialogArr;
		this.f$6 = linearLayout;
		this.f$7 = i;
		this.f$8 = runnableArr;
	}

	@Override // com.dorrator.android.NativeProductGallery.ImageClicked
	public final void clicked(int i) {
		// Forwards every captured value in order, followed by the clicked image index.
		NativeCommerceScreens.$r8$lambda$1ENrffLFflQCstg9VGxPE2ZSMiA(this.f$0, this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6, this.f$7, this.f$8, i);
	}
}
