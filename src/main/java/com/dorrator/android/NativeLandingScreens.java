/*
 * Builds the app's native home, account, restricted-area and help screens as view trees inside the
 * activity, and keeps the home screen's personal figures in step with the signed-in account.
 * home() creates the profile card, wallet hero and gains/referral summaries, and stores their
 * views in fields. homeWalletData() checks a server payload against the current account and caches
 * the values that pass. homeWalletState(), profileState() and summaryState() then redraw from that
 * cache, and they show masked placeholders whenever the cached account id, the summary id and the
 * session's account id do not all agree. Every tap runs through go(), so nothing runs while the
 * activity reports an operation in progress.
 */
package com.dorrator.android;

import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Build;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the last built home views plus a per-account cache of observed values; the views stay null
 * until home() has run, which is why every render method checks them first.
 */
final class NativeLandingScreens {
    /**
     * View fields are replaced each time home() builds a new screen, so the render methods always
     * write to the most recently built views.
     */
    private final NativeAppActivity app; private TextView walletAmount, walletHint, gainsAmount, directCount, teamCount, referralLink, profileName, profileMeta, profileGrade, profileInitials, profileBadge; private Button walletSignIn, gainsSignIn, referralSignIn, referralShare, referralOpen; private LinearLayout homeProfileCard, referralActions;
    private ImageButton walletVisibility, referralCopy; private ImageView profilePhoto, profileFallback; private FrameLayout profilePortrait;
    /**
     * walletAccount is the account the cache belongs to and summaryAccount the account whose
     * payload filled the summaries; both use 0 for no account. The *Observed fields hold already
     * formatted display strings or validated raw values, and null means nothing usable has arrived
     * yet.
     */
    private int walletAccount, summaryAccount, profileObservedAccount; private String walletObserved, gainsObserved, directObserved, teamObserved, referralObserved, profileNameObserved, profilePhotoObserved; private Integer profileGradeObserved; private boolean walletMasked; private JSONObject referralNetwork;

    /**
     * The activity supplies screens, navigation, session, network calls and image loading; this
     * class keeps no other outside reference.
     */
    NativeLandingScreens(NativeAppActivity app) { this.app = app; }

    /**
     * Wipes the whole cache and redraws the profile and summaries as signed out. The wallet views
     * are reset directly because homeWalletState() would otherwise rebuild them from the session.
     * The eye toggle goes INVISIBLE rather than GONE so the amount row keeps its layout, and each
     * view is null-checked because this may run before any home screen exists.
     */
    void clearAccountState() { walletAccount = 0; walletObserved = null; walletMasked = false; summaryAccount = 0; gainsObserved = null; directObserved = null; teamObserved = null; referralObserved = null; referralNetwork = null; profileObservedAccount = 0; profileNameObserved = null; profilePhotoObserved = null; profileGradeObserved = null; profileState(false); summaryState(false); if (walletAmount != null) { walletAmount.setText("•••• FCFA"); walletAmount.setContentDescription("Solde masqué"); } if (walletVisibility != null) { walletVisibility.setVisibility(View.INVISIBLE); walletVisibility.setImageResource(R.drawable.nav_eye_off); } if (walletSignIn != null) walletSignIn.setVisibility(View.VISIBLE); }

    /**
     * The wallet hero is built before homeSummaries(), so the hero's own homeWalletState() call
     * runs before the new summary views are created. Products load into their own column, which is
     * added to the page before the commerce call fills it.
     */
    void home() { LinearLayout p=app.screen(""); homeProfile(p); space(p,10); LinearLayout wallet=walletHero(); p.addView(wallet, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT)); homeSummaries(p); LinearLayout products=NativeUi.column(app); space(p,8); p.addView(products, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT)); app.commerceHomeProducts(products); legalFooter(p); }
    /**
     * The account id is taken from the session only when the member may be read, and 0 otherwise.
     * Any change from walletAccount drops every cached value, so figures from a previous account
     * never reach the screen. The amount size shrinks with its length: "1 234 567,89" has 12
     * characters and stays at 28sp, a 16-character value gets 24sp, and "12 345 678 901 234,56"
     * has 21 characters and gets 20sp. The eye toggle appears only once a balance has been
     * observed.
     */
    void homeWalletState() { if(walletAmount==null) return; boolean signedIn=app.canReadMember(); int current=signedIn?app.session().optInt("account_id"):0; if(current != walletAccount){ walletAccount=current; walletObserved=null; walletMasked=false; summaryAccount=0; gainsObserved=null; directObserved=null; teamObserved=null; referralObserved=null; referralNetwork=null; profileObservedAccount=0; profileNameObserved=null; profilePhotoObserved=null; profileGradeObserved=null; } boolean member=current>0; profileState(member); walletHint.setText("Solde disponible"); walletSignIn.setVisibility(member?View.GONE:View.VISIBLE); walletVisibility.setVisibility(member && walletObserved!=null ? View.VISIBLE : View.INVISIBLE); boolean show=member && walletObserved!=null && !walletMasked; walletAmount.setText(show ? walletObserved + " FCFA" : "•••• FCFA"); walletAmount.setTextSize(show&&walletObserved.length()>19?20:show&&walletObserved.length()>14?24:28); walletAmount.setContentDescription(show?"Solde disponible : "+walletObserved+" FCFA":"Solde masqué"); walletVisibility.setImageResource(show?R.drawable.nav_eye:R.drawable.nav_eye_off); walletVisibility.setContentDescription(show?"Masquer le solde":"Afficher le solde"); summaryState(member); }

    /**
     * Calls homeWalletState() first so walletAccount matches the session before validation. The
     * payload is ignored unless both data.account_id and profile.id equal that account. Each field
     * is replaced only when it passes its check (name a String of at most 300 characters, photo
     * empty or accepted by SitePolicy.imagePath, grade an integral 0–5), so a bad field keeps the
     * earlier value. The network is deep-copied, and only when it has both the direct and indirect
     * arrays or preview_loaded is explicitly false. Setting summaryAccount before the final redraw
     * unmasks the summaries.
     */
    void homeWalletData(JSONObject data) { homeWalletState(); if(walletAmount==null || data==null || walletAccount<1 || !app.canReadMember()) return; JSONObject profile=data.optJSONObject("profile"); if(profile==null || data.optInt("account_id")!=walletAccount || profile.optInt("id")!=walletAccount) return; profileObservedAccount=walletAccount; Object name=profile.opt("nom_complet"); if(name instanceof String && ((String)name).length()<=300) profileNameObserved=((String)name).trim(); Object photo=profile.opt("photo_profil"); if(photo instanceof String && (((String)photo).isEmpty() || SitePolicy.imagePath((String)photo))){ profilePhotoObserved=(String)photo; if(profilePhoto!=null && profilePhoto.getDrawable()==null) profilePhoto.setTag(null); } Object grade=profile.opt("niveau_actuel"); if((grade instanceof Integer || grade instanceof Long) && ((Number)grade).longValue()>=0 && ((Number)grade).longValue()<=5) profileGradeObserved=((Number)grade).intValue(); String amount=observedMoney(profile.opt("solde")); if(amount!=null) walletObserved=amount; String gains=observedMoney(data.opt("gains_total")); if(gains!=null) gainsObserved=gains; JSONObject net=data.optJSONObject("network"); if(net!=null){ String direct=observedCount(net.opt("direct_count")); String team=observedCount(net.opt("total")); if(direct!=null) directObserved=direct; if(team!=null) teamObserved=team; if((net.optJSONArray("direct")!=null && net.optJSONArray("indirect")!=null) || Boolean.FALSE.equals(net.opt("preview_loaded"))) try{referralNetwork=new JSONObject(net.toString());}catch(JSONException ignored){} } String link=data.optString("lien_parrainage", ""); if(validReferral(link, walletAccount)) referralObserved=link; summaryAccount=walletAccount; homeWalletState(); }

    /**
     * Builds the tappable profile card: a tap opens the account screen when signed in, or the
     * sign-in flow otherwise. The 66×67dp avatar frame does not clip, so the grade badge at
     * bottom-end can overlap the 62dp portrait. Inside the portrait the layers stack as fallback
     * icon, then initials, then photo on top. The meta row measures itself and stacks vertically
     * when the font scale is at least 1.25 or it has under 230dp, and it moves the badge's margin
     * from the start to the top when it does. Both the avatar and the text column hide their
     * children from accessibility, so the card's single description, set in profileState(), is
     * what gets read.
     */
    private void homeProfile(LinearLayout parent) { homeProfileCard=NativeUi.card(app); homeProfileCard.setPadding(dp(16),dp(18),dp(16),dp(18)); homeProfileCard.setGravity(Gravity.CENTER_VERTICAL); homeProfileCard.setOrientation(LinearLayout.HORIZONTAL); homeProfileCard.setMinimumHeight(dp(98)); homeProfileCard.setOnClickListener(v -> go(() -> { if(app.canReadMember()) app.navigate("account"); else app.requireAccount(() -> {}); })); homeProfileCard.setFocusable(true); NativeUi.pressFeedback(homeProfileCard); if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) homeProfileCard.setAccessibilityHeading(true); FrameLayout avatarFrame=new FrameLayout(app); avatarFrame.setClipChildren(false); avatarFrame.setClipToPadding(false); homeProfileCard.addView(avatarFrame, new LinearLayout.LayoutParams(dp(66),dp(67))); profilePortrait=new FrameLayout(app); profilePortrait.setPadding(dp(3),dp(3),dp(3),dp(3)); avatarFrame.addView(profilePortrait, new FrameLayout.LayoutParams(dp(62),dp(62),Gravity.TOP|Gravity.START)); profileFallback=new ImageView(app); profileFallback.setImageResource(R.drawable.nav_account); profileFallback.setImageTintList(ColorStateList.valueOf(app.getColor(R.color.muted))); profileFallback.setPadding(dp(14),dp(14),dp(14),dp(14)); profilePortrait.addView(profileFallback, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT)); profileInitials=NativeUi.text(app, "", 18, true); profileInitials.setGravity(Gravity.CENTER); profilePortrait.addView(profileInitials, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT)); profilePhoto=new ImageView(app); profilePhoto.setScaleType(ImageView.ScaleType.CENTER_CROP); profilePhoto.setContentDescription("Photo de profil"); GradientDrawable photoMask=new GradientDrawable(); photoMask.setShape(GradientDrawable.OVAL); photoMask.setColor(app.getColor(R.color.input)); profilePhoto.setBackground(photoMask); profilePhoto.setClipToOutline(true); profilePortrait.addView(profilePhoto, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT)); profileBadge=NativeUi.text(app,"",8,true); profileBadge.setGravity(Gravity.CENTER); profileBadge.setMinWidth(dp(27)); profileBadge.setMinHeight(dp(20)); profileBadge.setPadding(dp(3),dp(1),dp(3),dp(1)); avatarFrame.addView(profileBadge, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT,Gravity.BOTTOM|Gravity.END)); avatarFrame.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS); LinearLayout copy=NativeUi.column(app); LinearLayout.LayoutParams copyParams=new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1); copyParams.setMarginStart(dp(12)); homeProfileCard.addView(copy, copyParams); profileName=NativeUi.text(app,"Mon profil",20,true); copy.addView(profileName); space(copy,8); LinearLayout meta=new LinearLayout(app){ @Override protected void onMeasure(int widthSpec,int heightSpec){ boolean stacked=getResources().getConfiguration().fontScale>=1.25f || MeasureSpec.getSize(widthSpec)<dp(230); setOrientation(stacked?LinearLayout.VERTICAL:LinearLayout.HORIZONTAL); setGravity(stacked?Gravity.START:Gravity.CENTER_VERTICAL); if(getChildCount()==2){ LinearLayout.LayoutParams badge=(LinearLayout.LayoutParams)getChildAt(1).getLayoutParams(); badge.setMarginStart(stacked?0:dp(9)); badge.topMargin=stacked?dp(6):0; } super.onMeasure(widthSpec,heightSpec); }}; copy.addView(meta, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT)); profileMeta=NativeUi.secondary(app,"Membre #••",11); meta.addView(profileMeta, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT)); profileGrade=NativeUi.text(app,"Grade masqué",10,true); profileGrade.setTextColor(app.getColor(R.color.accent)); profileGrade.setPadding(dp(8),dp(5),dp(8),dp(5)); profileGrade.setBackground(NativeUi.filled(app,R.color.brand_soft,20)); Drawable chart=app.getDrawable(R.drawable.nav_chart); chart.setTint(app.getColor(R.color.accent)); chart.setBounds(0,0,dp(14),dp(14)); profileGrade.setCompoundDrawablesRelative(chart,null,null,null); profileGrade.setCompoundDrawablePadding(dp(6)); meta.addView(profileGrade, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT)); copy.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS); parent.addView(homeProfileCard, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT)); }

    /**
     * Details count as known only when the observed profile belongs to walletAccount and to the
     * session's current account at the same time. A signed-in member without a usable name sees
     * "••••". Initials are the first two code points of the name with all whitespace removed,
     * uppercased in French: "Awa Diop" becomes "AwaDiop", then "AW". The fallback icon shows only
     * when there are no initials. The badge reads "N" plus the grade, and its text uses on_brand
     * for grades above 0 and muted for 0. A photo load is requested only when the view's tag
     * differs from the path, and an empty path clears the tag and the image and hides the view.
     */
    private void profileState(boolean member){ if(homeProfileCard==null || profilePortrait==null) return; boolean known=member && profileObservedAccount>0 && profileObservedAccount==walletAccount && profileObservedAccount==app.session().optInt("account_id"); String shown=known&&profileNameObserved!=null&&!profileNameObserved.isEmpty()?profileNameObserved:(member?"••••":"Mon profil"); String grade=known&&profileGradeObserved!=null?NativeUi.gradeName(profileGradeObserved):"Grade masqué"; String meta="Membre #"+(known?Integer.toString(profileObservedAccount):"••")+" · "+grade; profileName.setText(shown); profileMeta.setText("Membre #"+(known?Integer.toString(profileObservedAccount):"••")); profileGrade.setText(grade); homeProfileCard.setContentDescription(known?(shown+", "+meta+", ouvrir mon compte"):("Mon profil, informations masquées, "+(member?"ouvrir mon compte":"se connecter"))); GradientDrawable ring=new GradientDrawable(); ring.setShape(GradientDrawable.OVAL); ring.setColor(app.getColor(R.color.input)); ring.setStroke(dp(3),known&&profileGradeObserved!=null?NativeUi.gradeColor(app,profileGradeObserved):app.getColor(R.color.line)); profilePortrait.setBackground(ring); String initials=(known&&profileNameObserved!=null?profileNameObserved.replaceAll("\\s+",""):""); if(!initials.isEmpty()){ int end=Math.min(2,initials.codePointCount(0,initials.length())); initials=initials.substring(0,initials.offsetByCodePoints(0,end)).toUpperCase(Locale.FRANCE); } profileInitials.setText(initials); profileFallback.setVisibility(initials.isEmpty()?View.VISIBLE:View.GONE); profileBadge.setVisibility(known&&profileGradeObserved!=null?View.VISIBLE:View.GONE); profileBadge.setText(known&&profileGradeObserved!=null?"N"+profileGradeObserved:""); int color=known&&profileGradeObserved!=null?NativeUi.gradeColor(app,profileGradeObserved):app.getColor(R.color.input); GradientDrawable badge=new GradientDrawable(); badge.setColor(color); badge.setCornerRadius(dp(10)); badge.setStroke(dp(2),app.getColor(R.color.surface)); profileBadge.setBackground(badge); profileBadge.setTextColor(app.getColor(known&&profileGradeObserved!=null&&profileGradeObserved>0?R.color.on_brand:R.color.muted)); String photo=known&&profilePhotoObserved!=null?profilePhotoObserved:""; if(photo.isEmpty()){ profilePhoto.setTag(null); profilePhoto.setImageDrawable(null); profilePhoto.setVisibility(View.GONE); } else { profilePhoto.setVisibility(View.VISIBLE); if(!photo.equals(profilePhoto.getTag())) app.image(profilePhoto,photo); } }

    /**
     * Shared card style for the two summary cards, with tighter padding than the default card.
     */
    private LinearLayout compactCard(){ LinearLayout card=NativeUi.card(app); card.setPadding(dp(14),dp(12),dp(14),dp(12)); return card; }
    /**
     * Accepts only a String of an optional minus, 1–18 digits and at most two decimals, so JSON
     * numbers, exponents and longer values are rejected. BigDecimal keeps the exact value and the
     * French format uses up to two fraction digits: "1234567.5" becomes "1 234 567,5".
     * Non-breaking and narrow non-breaking spaces are turned into plain spaces so length checks
     * and text match what is displayed.
     */
    private String observedMoney(Object value){ if(!(value instanceof String) || !((String)value).matches("-?[0-9]{1,18}(\\.[0-9]{1,2})?")) return null; try{NumberFormat f=NumberFormat.getNumberInstance(Locale.FRANCE); f.setMaximumFractionDigits(2); f.setMinimumFractionDigits(0); return f.format(new BigDecimal((String)value)).replace('\u00a0',' ').replace('\u202f',' ');}catch(NumberFormatException e){return null;} }
    /**
     * Takes only integral JSON values from 0 up to 999 999 999 999, so doubles and strings yield
     * null and keep the previous count. For example, 12500 becomes "12 500" with plain spaces.
     */
    private String observedCount(Object value){ if(!(value instanceof Integer) && !(value instanceof Long)) return null; long n=((Number)value).longValue(); if(n<0 || n>999_999_999_999L) return null; return NumberFormat.getIntegerInstance(Locale.FRANCE).format(n).replace('\u00a0',' ').replace('\u202f',' '); }
    /**
     * Builds the gains card and the referral card with masked placeholders. The copy, share and
     * network actions first check that their card is still attached, so taps on a discarded screen
     * do nothing. The network button also requires the summary account to still match and passes a
     * fresh copy of the cached network, so the caller cannot change the cache. The closing
     * homeWalletState() fills these new views from the cache.
     */
    private void homeSummaries(LinearLayout parent){ space(parent,10); LinearLayout gains=compactCard(); parent.addView(gains, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT)); LinearLayout gainsHeader=summaryHeading(gains,R.drawable.nav_chart,"Mes gains"); gainsSignIn=compactSignIn("Se connecter pour voir mes gains"); gainsHeader.addView(gainsSignIn, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT)); space(gains,6); gains.addView(NativeUi.secondary(app,"Commissions internes et packs",11)); space(gains,4); gainsAmount=NativeUi.text(app,"•••• FCFA",24,true); gainsAmount.setTextColor(app.getColor(R.color.accent)); gains.addView(gainsAmount); space(gains,6); gains.addView(NativeUi.secondary(app,"Ventes extérieures dans Uplink Partener",11)); space(parent,10); LinearLayout referral=compactCard(); parent.addView(referral, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT)); LinearLayout referralHeader=summaryHeading(referral,R.drawable.nav_users,"Mon parrainage"); referralSignIn=compactSignIn("Se connecter pour voir mon parrainage"); referralHeader.addView(referralSignIn, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT)); space(referral,8); LinearLayout totals=new LinearLayout(app); totals.setBaselineAligned(false); referral.addView(totals,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT)); directCount=referralCount(totals,"Parrains directs",false); teamCount=referralCount(totals,"Membres dans l’équipe",true); space(referral,10); referral.addView(NativeUi.secondary(app,"Lien de mon parrainage",12)); space(referral,6); LinearLayout row=new LinearLayout(app); row.setGravity(Gravity.CENTER_VERTICAL); row.setMinimumHeight(dp(52)); row.setPadding(dp(12),dp(2),dp(2),dp(2)); row.setBackground(NativeUi.rounded(app,R.color.input,12)); referral.addView(row,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT)); referralLink=NativeUi.text(app,"Lien de parrainage masqué",14,false); referralLink.setSingleLine(true); referralLink.setEllipsize(TextUtils.TruncateAt.MIDDLE); referralLink.setGravity(Gravity.CENTER_VERTICAL); referralLink.setPadding(0,dp(10),dp(8),dp(10)); referralLink.setSaveEnabled(false); row.addView(referralLink,new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1)); referralCopy=NativeUi.iconButton(app,R.drawable.partner_copy,"Copier le lien de mon parrainage",v->go(()->{if(referral.isAttachedToWindow()) copyReferral();})); referralCopy.setImageTintList(ColorStateList.valueOf(app.getColor(R.color.accent))); referralCopy.setBackground(NativeUi.clickableSurface(app,R.color.input,10)); row.addView(referralCopy); space(referral,10); referralActions=new LinearLayout(app); referralActions.setBaselineAligned(false); referral.addView(referralActions,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT)); referralShare=NativeUi.button(app,"Partager",true,v->go(()->{if(referral.isAttachedToWindow()) shareReferral();})); referralShare.setContentDescription("Partager le lien de mon parrainage"); referralButtonIcon(referralShare,R.drawable.partner_share,R.color.on_orange); referralShare.setPadding(dp(10),dp(12),dp(10),dp(12)); referralOpen=NativeUi.button(app,"Mon réseau",false,v->go(()->{if(referral.isAttachedToWindow() && sameSummaryAccount() && referralNetwork!=null) try{app.showReferralNetwork(new JSONObject(referralNetwork.toString()));}catch(JSONException ignored){}})); referralOpen.setContentDescription("Voir mon réseau de parrainage"); referralButtonIcon(referralOpen,R.drawable.nav_users,R.color.accent); referralOpen.setPadding(dp(10),dp(12),dp(10),dp(12)); LinearLayout.LayoutParams share=new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1); share.setMarginEnd(dp(4)); referralActions.addView(referralShare,share); LinearLayout.LayoutParams network=new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1); network.setMarginStart(dp(4)); referralActions.addView(referralOpen,network); homeWalletState(); }
    /**
     * Puts an 18dp tinted icon before the button label, using the relative (start/end) slots so it
     * follows the layout direction.
     */
    private void referralButtonIcon(Button b,int res,int color){Drawable icon=app.getDrawable(res);icon.setTint(app.getColor(color));icon.setBounds(0,0,dp(18),dp(18));b.setCompoundDrawablesRelative(icon,null,null,null);b.setCompoundDrawablePadding(dp(8));}
    /**
     * Small sign-in button for the summary headers; the description tells screen readers which
     * figures it unlocks.
     */
    private Button compactSignIn(String description){Button b=NativeUi.button(app,"Connexion",false,v->go(()->app.requireAccount(()->{})));b.setTextSize(12);b.setContentDescription(description);b.setPadding(dp(10),dp(10),dp(10),dp(10));return b;}
    /**
     * Returns the header row so the caller can add a sign-in button after the weighted title. The
     * icon is marked unimportant for accessibility because the title already carries the meaning.
     */
    private LinearLayout summaryHeading(LinearLayout parent,int icon,String title){LinearLayout h=new LinearLayout(app);h.setGravity(Gravity.CENTER_VERTICAL);ImageView img=new ImageView(app);img.setImageResource(icon);img.setImageTintList(ColorStateList.valueOf(app.getColor(R.color.accent)));img.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);LinearLayout.LayoutParams i=new LinearLayout.LayoutParams(dp(20),dp(20));i.setMarginEnd(dp(8));h.addView(img,i);h.addView(NativeUi.title(app,title,15),new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1));parent.addView(h,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT));return h;}
    /**
     * The two count boxes share the row by weight 1 each, and the end flag puts the 5dp gap on the
     * side facing the other box. Returns the value view so summaryState() can fill it.
     */
    private TextView referralCount(LinearLayout parent,String label,boolean end){LinearLayout box=NativeUi.column(app);box.setPadding(dp(10),dp(8),dp(10),dp(8));box.setBackground(NativeUi.filled(app,R.color.input,12));TextView value=NativeUi.text(app,"••",24,true);value.setTextColor(app.getColor(R.color.accent));box.addView(value);space(box,4);box.addView(NativeUi.secondary(app,label,11));LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1);int gap=dp(5);if(end)p.setMarginStart(gap);else p.setMarginEnd(gap);parent.addView(box,p);return value;}
    /**
     * Returns early until the summary views exist. Figures appear only when sameSummaryAccount()
     * holds; otherwise placeholders and masked descriptions are shown. Gains longer than 16
     * characters drop from 24sp to 20sp. Sign-in buttons and member actions depend only on
     * membership, while copy and share need a valid current link and the network button needs the
     * network captured for the same account.
     */
    private void summaryState(boolean member){if(gainsAmount==null||directCount==null)return;boolean same=sameSummaryAccount();gainsAmount.setText(same&&gainsObserved!=null?gainsObserved+" FCFA":"•••• FCFA");gainsAmount.setTextSize(same&&gainsObserved!=null&&gainsObserved.length()>16?20:24);gainsAmount.setContentDescription(same&&gainsObserved!=null?"Mes gains : "+gainsObserved+" FCFA":"Mes gains masqués");directCount.setText(same&&directObserved!=null?directObserved:"••");directCount.setContentDescription(same&&directObserved!=null?directObserved+" parrains directs":"Nombre de parrains directs masqué");teamCount.setText(same&&teamObserved!=null?teamObserved:"••");teamCount.setContentDescription(same&&teamObserved!=null?teamObserved+" membres dans l’équipe":"Nombre de membres dans l’équipe masqué");String link=currentReferral();referralLink.setText(link!=null?link:"Lien de parrainage masqué");referralLink.setTextIsSelectable(link!=null);referralLink.setContentDescription(link!=null?"Mon lien de parrainage : "+link:"Mon lien de parrainage masqué");gainsSignIn.setVisibility(member?View.GONE:View.VISIBLE);referralSignIn.setVisibility(member?View.GONE:View.VISIBLE);referralActions.setVisibility(member?View.VISIBLE:View.GONE);referralOpen.setVisibility(member?View.VISIBLE:View.GONE);referralCopy.setVisibility(member?View.VISIBLE:View.GONE);referralCopy.setEnabled(link!=null);referralShare.setEnabled(link!=null);referralOpen.setEnabled(same&&referralNetwork!=null);} 
    /**
     * True only when a payload has been accepted, it matches walletAccount, the member can still
     * be read and the session's account is still that id. Any sign-out or switch therefore masks
     * the summaries at once.
     */
    private boolean sameSummaryAccount(){return summaryAccount>0&&summaryAccount==walletAccount&&app.canReadMember()&&app.session().optInt("account_id")==summaryAccount;}
    /**
     * A link counts as valid when SitePolicy returns a non-null result for it and the given
     * account.
     */
    private boolean validReferral(String link,int account){return SitePolicy.referralLink(link,account)!=null;}
    /**
     * Checks the stored link again on every read and returns SitePolicy's result, not the raw
     * stored string, and null whenever the summary account no longer matches.
     */
    private String currentReferral(){return sameSummaryAccount()?SitePolicy.referralLink(referralObserved,summaryAccount):null;}
    /**
     * Reads the link through currentReferral() at tap time, so a link from an account that is no
     * longer signed in is never copied. The confirmation message appears only below Android 13,
     * because from Android 13 the system shows its own clipboard confirmation.
     */
    private void copyReferral(){String link=currentReferral();if(link==null)return;ClipboardManager c=(ClipboardManager)app.getSystemService(Context.CLIPBOARD_SERVICE);if(c!=null){c.setPrimaryClip(ClipData.newPlainText("Mon lien de parrainage Uplink D360",link));if(Build.VERSION.SDK_INT<Build.VERSION_CODES.TIRAMISU)app.success("Lien copié.");}}
    /**
     * Sends the link as plain text through a chooser; when no activity can take the intent, an
     * error message is shown instead of failing.
     */
    private void shareReferral(){String link=currentReferral();if(link==null)return;Intent i=new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT,link);try{app.startActivity(Intent.createChooser(i,"Partager mon lien de parrainage"));}catch(ActivityNotFoundException e){app.error("Aucune application de partage disponible.");}}

    /**
     * Builds the wallet card: a title row with a sign-in button, the balance row with a mask
     * toggle, and recharge and withdrawal buttons.
     */
    private LinearLayout walletHero() {
        LinearLayout hero=NativeUi.heroSurface(app);
        hero.setPadding(dp(14),dp(12),dp(14),dp(14));
        LinearLayout top=new LinearLayout(app);
        top.setGravity(Gravity.CENTER_VERTICAL);
        ImageView icon=new ImageView(app);
        icon.setImageResource(R.drawable.nav_wallet);
        icon.setImageTintList(ColorStateList.valueOf(app.getColor(R.color.on_brand)));
        icon.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        LinearLayout.LayoutParams iconSize=new LinearLayout.LayoutParams(dp(20),dp(20)); iconSize.setMarginEnd(dp(8)); top.addView(icon, iconSize);
        TextView label=NativeUi.title(app,"Mon portefeuille",15); label.setTextColor(app.getColor(R.color.on_brand));
        top.addView(label, new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1));
        // Shown only to signed-out users; homeWalletState() hides it once an account is present.
        walletSignIn=NativeUi.heroButton(app,"Connexion",false,v->go(()->app.requireAccount(()->{})));
        walletSignIn.setContentDescription("Se connecter pour voir mon solde");
        walletSignIn.setTextSize(12); walletSignIn.setPadding(dp(10),dp(10),dp(10),dp(10)); top.addView(walletSignIn, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT));
        hero.addView(top,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT)); space(hero,6);
        walletHint=NativeUi.text(app,"Solde disponible",12,false); walletHint.setTextColor(app.getColor(R.color.on_brand)); hero.addView(walletHint); space(hero,2);
        LinearLayout amountRow=new LinearLayout(app); amountRow.setGravity(Gravity.CENTER_VERTICAL);
        // Starts masked; the real balance is written only by homeWalletState().
        walletAmount=NativeUi.text(app,"•••• FCFA",28,true); walletAmount.setTextColor(app.getColor(R.color.on_brand));
        walletAmount.setMinHeight(dp(48)); walletAmount.setGravity(Gravity.CENTER_VERTICAL);
        // Tapping the amount opens the wallet screen whether or not the balance is masked.
        walletAmount.setOnClickListener(v->go(()->app.navigate("wallet"))); NativeUi.pressFeedback(walletAmount);
        amountRow.addView(walletAmount, new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1));
        // The toggle flips walletMasked only when a balance has been observed for a readable
        // member, then redraws. The flag resets to false whenever the account changes.
        walletVisibility=heroIcon(R.drawable.nav_eye,"Masquer le solde",()->{if(walletObserved!=null&&app.canReadMember()){walletMasked=!walletMasked;homeWalletState();}});
        // A fixed 48×48dp size keeps a full touch target for the icon button.
        LinearLayout.LayoutParams eyeParams=new LinearLayout.LayoutParams(dp(48),dp(48)); eyeParams.setMarginStart(dp(4)); amountRow.addView(walletVisibility, eyeParams); hero.addView(amountRow,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT));
        space(hero,8); LinearLayout actions=new LinearLayout(app); actions.setGravity(Gravity.CENTER_VERTICAL); actions.setBaselineAligned(false);
        // Both buttons only navigate; any need to be signed in is handled by the route itself.
        Button recharge=NativeUi.heroButton(app,"＋ Recharger",true,v->go(()->app.navigate("recharge"))); Button withdrawal=NativeUi.heroButton(app,"↑ Retirer",false,v->go(()->app.navigate("retrait")));
        LinearLayout.LayoutParams rechargeParams=new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1); rechargeParams.setMarginEnd(dp(5)); actions.addView(recharge,rechargeParams);
        LinearLayout.LayoutParams withdrawalParams=new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1); withdrawalParams.setMarginStart(dp(5)); actions.addView(withdrawal,withdrawalParams);
        // Fills the freshly built wallet views from the current cache before the hero is returned.
        hero.addView(actions,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT)); homeWalletState(); return hero;
    }

    /**
     * Icon button for the brand-coloured hero: a faint translucent white rounded fill, a stronger
     * translucent white ripple, and a white rounded mask that keeps the ripple inside the 12dp
     * corners.
     */
    private ImageButton heroIcon(int icon,String description,Runnable action) { ImageButton b=NativeUi.iconButton(app,icon,description,v->go(action)); b.setImageTintList(ColorStateList.valueOf(app.getColor(R.color.on_brand))); GradientDrawable roundBackground=new GradientDrawable(); roundBackground.setColor(0x18FFFFFF); roundBackground.setCornerRadius(dp(12)); b.setBackground(new RippleDrawable(ColorStateList.valueOf(0x30FFFFFF), roundBackground, NativeUi.filled(app,android.R.color.white,12))); return b; }

    /**
     * Builds the account screen: identity card, service cards, then preference and help menus.
     */
    void account() {
        LinearLayout p=app.screen("Mon compte");
        // signedIn is a one-element array so the refresh lambda can change it; it records whether
        // the identity card was built in the signed-in form.
        LinearLayout identity=NativeUi.column(app); p.addView(identity,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT)); boolean signedIn[]={app.canReadMember()}; accountIdentity(identity,signedIn[0]); space(p,20);
        p.addView(NativeUi.section(app,"Mon espace",null,null)); accountServices(p); space(p,12);
        p.addView(NativeUi.section(app,"Préférences & assistance",null,null));
        menu(p,R.drawable.nav_settings,"Paramètres","Profil, thème et préférences","settings"); menu(p,R.drawable.nav_help,"Aide & contact","Retrouvez les réponses utiles","help"); menu(p,R.drawable.nav_shield,"Confidentialité","L’utilisation de vos données","privacy");
        // Does nothing while signed out. After a sign-in on this screen it rebuilds the identity
        // card once in the signed-in form, then fetches the settings data and passes it to
        // accountHeaderInto() for the same container.
        Runnable refresh=()->{ if(!app.canReadMember()) return; if(!signedIn[0]) { accountIdentity(identity,true); signedIn[0]=true; } app.get("api/android_session.php",NativeAppActivity.params("action","settings"),data->app.accountHeaderInto(identity,data)); };
        // Registered as the page refresh and also run immediately, so the header loads on open and
        // again on each refresh.
        app.setPageRefresh(refresh); refresh.run();
    }

    /**
     * The four parallel arrays are read by the same index, so they must stay the same length and
     * order. It uses one column when the screen is narrower than 360dp or the font scale is above
     * 1.25. In two-column mode a new row starts at each even index (0 and 2), both cards use
     * weight 1 with MATCH_PARENT height so a pair has equal height, and 6dp margins face each
     * other.
     */
    private void accountServices(LinearLayout parent) { int[] icons={R.drawable.nav_orders,R.drawable.nav_wallet,R.drawable.nav_partner,R.drawable.nav_chart}; String[] titles={"Mes commandes","Mon portefeuille","Partener","Mon activité Uplink"}; String[] texts={"Suivi de mes achats, détails et reçus.","Mon solde et l’historique de mes opérations.","Ma boutique, ma sélection et mon activité partenaire.","Mon aperçu personnel. Mes gains et mon parrainage sont aussi dans l’accueil."}; String[] action={"Voir mes achats","Ouvrir le portefeuille","Ouvrir Partener","Voir mon activité"}; String[] routes={"orders","wallet","partner","overview"}; int width=app.getResources().getConfiguration().screenWidthDp;boolean singleColumn=width<360 || app.getResources().getConfiguration().fontScale>1.25f;LinearLayout row=null;for(int i=0;i<titles.length;i++){String r=routes[i];if(singleColumn||i%2==0){row=new LinearLayout(app);row.setBaselineAligned(false);LinearLayout.LayoutParams rp=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);rp.bottomMargin=dp(12);parent.addView(row,rp);}LinearLayout card=NativeUi.serviceCard(app,icons[i],titles[i],texts[i],action[i],v->go(()->app.navigate(r)));LinearLayout.LayoutParams cp=new LinearLayout.LayoutParams(0,singleColumn?ViewGroup.LayoutParams.WRAP_CONTENT:ViewGroup.LayoutParams.MATCH_PARENT,1);if(!singleColumn){if(i%2==0)cp.setMarginEnd(dp(6)); else cp.setMarginStart(dp(6));}row.addView(card,cp);} }

    /**
     * Shows a teaser screen for a member-only area; any kind other than partner, wallet or
     * overview falls back to the orders content.
     */
    void restricted(String kind) {
        String title,tag,heading,intro,cta; int icon;
        if("partner".equals(kind)){title="Partener";tag="VOTRE ESPACE PARTENAIRE";heading="Faites découvrir votre sélection";intro="Retrouvez les outils pour créer votre boutique partenaire et suivre son activité.";cta="Accéder à mon espace Partener";icon=R.drawable.nav_partner;}
        else if("wallet".equals(kind)){title="Mon portefeuille";tag="VOTRE ESPACE PERSONNEL";heading="Votre portefeuille Uplink";intro="Consultez votre solde et retrouvez l’historique de vos opérations.";cta="Accéder à mon portefeuille";icon=R.drawable.nav_wallet;}
        else if("overview".equals(kind)){title="Mon activité Uplink";tag="VOTRE ESPACE PERSONNEL";heading="Gardez une vue d’ensemble";intro="Retrouvez votre activité, vos gains et votre parrainage dans votre espace Uplink.";cta="Retrouver mon activité";icon=R.drawable.nav_home;}
        else {title="Mes commandes";tag="APRÈS VOTRE ACHAT";heading="Suivez vos achats simplement";intro="Retrouvez vos commandes, leur avancement et vos reçus dans votre espace personnel.";cta="Retrouver mes commandes";icon=R.drawable.nav_orders;}
        // All four texts and the icon are set by the branch above before the hero is built.
        LinearLayout p=app.screen(title); LinearLayout hero=NativeUi.hero(app,tag,heading,intro,icon); p.addView(hero,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT)); space(p,20);
        // Feature rows have no click listener; they only describe the area.
        if("partner".equals(kind)){feature(p,R.drawable.nav_shop,"Une vitrine à partager","Présentez votre boutique et partagez son lien.");feature(p,R.drawable.nav_cart,"Votre sélection de produits","Choisissez les articles selon la capacité de votre niveau.");feature(p,R.drawable.nav_orders,"Votre activité partenaire","Consultez les commandes clients et les commissions enregistrées.");}
        else if("wallet".equals(kind)){feature(p,R.drawable.nav_wallet,"Solde & historique","Consultez les montants et l’état de vos transactions.");feature(p,R.drawable.nav_clock,"Recharges & retraits","Accédez aux demandes et aux moyens disponibles pour votre compte.");}
        else if("overview".equals(kind)){feature(p,R.drawable.nav_home,"Votre activité","Retrouvez votre aperçu personnel et vos gains enregistrés.");feature(p,R.drawable.nav_partner,"Votre parrainage","Consultez votre lien et les informations de votre réseau.");}
        else {feature(p,R.drawable.nav_clock,"Avancement des commandes","Consultez l’état de vos achats depuis votre compte.");feature(p,R.drawable.nav_orders,"Détails & reçus","Retrouvez les articles commandés et les justificatifs disponibles.");}
        // The sign-in and register actions sit in the access card, and browsing the shop stays
        // available without an account. The page refresh navigates to the same kind once the
        // member can be read, which lets the route show the real area after sign-in.
        space(p,12); LinearLayout access=NativeUi.card(app); p.addView(access,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT)); access.addView(NativeUi.text(app,"Votre compte vous donne accès à cet espace",16,true)); space(access,8); access.addView(NativeUi.secondary(app,"Vous pouvez continuer à parcourir la boutique et préparer votre panier sans compte.",14)); action(access,cta,true,()->app.requireAccount(()->{})); action(access,"Créer un compte",false,()->app.navigate("register")); space(p,12); action(p,"Explorer la boutique",false,()->app.navigate("shop")); legalFooter(p);app.setPageRefresh(()->{if(app.canReadMember())app.navigate(kind);});}

    /**
     * Builds the static help page: first-step cards, a contact card with a selectable address and
     * a mail action, and menus for settings and privacy. The photo diagnostics action is added
     * only in debug builds.
     */
    void help() { LinearLayout p=app.screen("Aide & contact"); LinearLayout hero=NativeUi.hero(app,"NOUS SOMMES À VOTRE ÉCOUTE","Comment pouvons-nous vous aider ?","Retrouvez les informations utiles pour vos achats et votre espace Uplink.",R.drawable.nav_help); p.addView(hero, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT)); space(p,20); p.addView(NativeUi.section(app,"Vos premiers pas",null,null)); information(p,R.drawable.nav_shop,"Explorer la boutique","La boutique se consulte sans compte. Ouvrez une fiche produit pour voir ses détails et choisir une quantité."); information(p,R.drawable.nav_cart,"Préparer votre panier","Ajoutez vos articles au panier et ajustez vos quantités. Le compte est demandé pour acheter ; le prix, le stock et la livraison sont vérifiés avant le paiement."); information(p,R.drawable.nav_orders,"Retrouver une commande","Connectez-vous au compte utilisé pour l’achat, puis ouvrez Mes commandes pour consulter son état et les détails disponibles."); space(p,12); p.addView(NativeUi.section(app,"Contacter Uplink",null,null)); LinearLayout contact=NativeUi.card(app); p.addView(contact,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT)); contact.addView(NativeUi.text(app,"Une question sur votre compte ou un achat ?",17,true)); space(contact,8); contact.addView(NativeUi.secondary(app,"Décrivez votre demande et indiquez la référence de commande si vous en avez une.",14)); space(contact,10); TextView email=NativeUi.text(app,"assistance@boutique.example",14,true); email.setTextIsSelectable(true); contact.addView(email); action(contact,"Écrire à l’assistance",true,()->app.external("mailto:assistance@boutique.example")); space(p,16); menu(p,R.drawable.nav_settings,"Paramètres","Profil et préférences de l’app","settings"); menu(p,R.drawable.nav_shield,"Politique de confidentialité","Consulter les informations sur vos données","privacy"); if(BuildConfig.DEBUG) action(p,"Diagnostic des photos",false,()->NativeImageDiagnostics.show(app)); }

    /**
     * Clears the container first so account() can rebuild it in place after a sign-in. Sign-in and
     * register actions are added only for the signed-out form.
     */
    private void accountIdentity(LinearLayout parent,boolean logged){parent.removeAllViews();LinearLayout card=NativeUi.card(app);parent.addView(card,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT));card.addView(NativeUi.text(app,"Votre espace Uplink",20,true));space(card,8);card.addView(NativeUi.secondary(app,logged?"Retrouvez votre profil, vos commandes et vos services personnels.":"La boutique et le panier sont accessibles sans compte. Votre compte permet d’acheter et de retrouver votre activité.",14));if(!logged){action(card,"Se connecter",true,()->app.requireAccount(()->{}));action(card,"Créer un compte",false,()->app.navigate("register"));}}

    /**
     * Informational card with a tinted icon and title row over body text; unlike menu(), it has no
     * tap action.
     */
    private void information(LinearLayout parent,int icon,String title,String text){LinearLayout card=NativeUi.card(app);LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);p.bottomMargin=dp(12);parent.addView(card,p);LinearLayout row=new LinearLayout(app);row.setGravity(Gravity.CENTER_VERTICAL);ImageView img=new ImageView(app);img.setImageResource(icon);img.setImageTintList(ColorStateList.valueOf(app.getColor(R.color.accent)));img.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);LinearLayout.LayoutParams i=new LinearLayout.LayoutParams(dp(22),dp(22));i.setMarginEnd(dp(10));row.addView(img,i);row.addView(NativeUi.title(app,title,16),new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1));card.addView(row);space(card,10);card.addView(NativeUi.secondary(app,text,14));}

    /**
     * A non-clickable menu row (null listener) with a 10dp gap below it.
     */
    private void feature(LinearLayout p,int icon,String title,String text) { LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT); lp.bottomMargin=dp(10); p.addView(NativeUi.menuRow(app,icon,title,text,null),lp); }
    /**
     * A clickable menu row; the navigation goes through go() like every other action.
     */
    private void menu(LinearLayout p,int icon,String title,String text,String route) { LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT); lp.bottomMargin=dp(8); p.addView(NativeUi.menuRow(app,icon,title,text,v->go(()->app.navigate(route))),lp); }
    /**
     * Adds a spacer, then a privacy link row at the bottom of the page.
     */
    private void legalFooter(LinearLayout p){space(p,14);p.addView(NativeUi.menuRow(app,R.drawable.nav_shield,"Confidentialité","Consulter la politique Uplink",v->go(()->app.navigate("privacy"))),new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT));}
    /**
     * Full-width button with a 12dp top margin; its action is guarded by go().
     */
    private void action(LinearLayout parent,String label,boolean primary,Runnable action) { Button button=NativeUi.button(app,label,primary,v->go(action)); LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT); lp.topMargin=dp(12); parent.addView(button,lp); }
    /**
     * Every tap handler in this class passes through here, so taps are dropped while the activity
     * reports an operation in progress.
     */
    private void go(Runnable action){if(!app.operationInProgress())action.run();}
    /**
     * Adds a vertical spacer of h dp through NativeUi.
     */
    private void space(LinearLayout p,int h) { NativeUi.addSpace(p,h); }
    /**
     * Converts dp units to pixels for the activity's display through NativeUi.
     */
    private int dp(int v){return NativeUi.dp(app,v);}
}
