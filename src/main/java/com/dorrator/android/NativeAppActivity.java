/*
 * The activity hosts a native shell and switches between screens drawn by member, commerce and
 * landing helpers, all driven by navigate. The shell is a header, a thin progress bar, a scrolling
 * body and a five-tab bar. Member reads and writes go through request on one worker thread, and
 * public catalogue reads go through getPublic on another. Every callback is checked again against
 * the generation counter and a request-gate ticket, so replies for an abandoned screen, a
 * superseded request or a destroyed activity are dropped. Session state comes from a bootstrap
 * call, and a stored device credential can resume, remember or commit a session. Images load on
 * their own pools and are bound to views, and tab pages are kept and restored with their photo
 * memory trimmed.
 */
package com.dorrator.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebStorage;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import android.window.OnBackInvokedDispatcher;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * SESSION and COMMERCE are the two relative endpoint paths used for every call. post sends a
 * SESSION call with action logout to logoutDevice instead of request. getPublic accepts only
 * COMMERCE with action catalogue or product.
 */
public class NativeAppActivity extends Activity implements NativeMemberScreens.Host { static final String SESSION="api/android_session.php", COMMERCE="api/android_commerce.php";
 /**
  * generation goes up on every navigate, on logoutDevice and in onDestroy. Deferred work captures
  * it and does nothing once it has changed. apiWorker runs member requests and device calls one at
  * a time, and publicWorker runs public catalogue reads. photos has two threads, shared by
  * thumbnails and upload processing. homeWalletReadGeneration holds the generation whose wallet
  * read has started, and -1 means none has started. imageJobs has weak keys, so a view dropped
  * from the layout does not keep its pending job alive.
  */
 private ProgressBar progress; private LinearLayout root, navigation, header; private ImageStore images; private NativePhotoSourcesDiskCache photoSourcesDisk; private NativeGuestBasket guestBasket; private ConnectivityManager connectivity; private ConnectivityManager.NetworkCallback networkCallback; private NativeMemberScreens member; private NativeCommerceScreens commerce; private NativeLandingScreens landing; private NativeDeviceCredentialStore deviceCredentials; private final ExecutorService apiWorker=Executors.newSingleThreadExecutor(); private final ExecutorService publicWorker=Executors.newSingleThreadExecutor(); private final ExecutorService photos=Executors.newFixedThreadPool(2); private final NativeApiClient publicApi=new NativeApiClient(); private final NativeRequestGate publicGate=new NativeRequestGate(); private long publicTicket; private boolean publicReadFailed; private int homeWalletReadGeneration=-1; private Runnable deferredPublicRead; private final NativePhotoQueue detailPhotos=new NativePhotoQueue(2,4); private final ExecutorService photoMetadataWorker=Executors.newSingleThreadExecutor(); private final NativeApiClient photoMetadataApi=new NativeApiClient(); private volatile int photoSourcesEpoch; private final Map<String,List<WeakReference<PhotoSourcesReply>>> photoSourcesPending=new HashMap<>(); private static final int PICK_UPLOAD=71; private LinearLayout body; private final NativeApiClient api=new NativeApiClient(); private final NativeApiClient deviceApi=new NativeApiClient(); private final NativeDeviceFlow deviceFlow=new NativeDeviceFlow(); private final Map<String,JSONObject> bundledBrand=new HashMap<>(); private final Map<ImageView,PendingImage> imageJobs=new WeakHashMap<>(); private final NativeTabStore<TabPage> tabs=new NativeTabStore<>(); private boolean mutation; private final LinearLayout[] navItems=new LinearLayout[5]; private final ImageView[] navIcons=new ImageView[5]; private final TextView[] navLabels=new TextView[5],navBadges=new TextView[5]; private final NativeRequestGate requestGate=new NativeRequestGate(); private long bootstrapTicket; private Runnable pageRefresh; private boolean pageEdited,readFailed,busy,sessionConfirmed; private boolean interruptedSendNotice; private Runnable deferredRead; private final Handler mainHandler=new Handler(Looper.getMainLooper()); private final List<Runnable> initialImages=new ArrayList<>(); private boolean initialFrame=true; private volatile boolean destroyed; private volatile int generation; private PendingUpload pendingUpload; private boolean localLogout,pendingReadRecovery,resumed,deviceRecoveryAttempted,deviceFlowBusy,deviceStorageFailed,deviceCapability,deviceEnrollmentAllowed; private boolean homeProductsFailed; private boolean linkDestination,homeSummaryCapability; private int deviceRememberAttempted,imageNetworkEpoch; private JSONObject session=new JSONObject(); private String route="home",pendingRoute="home",visibleRoute; private Map<String,String> destination=new HashMap<>(); private final List<AlertDialog> dialogs=new ArrayList<>();
 /**
  * The brand manifest is read with a cap of 131072 bytes; if it is missing or malformed,
  * bundledBrand stays empty and every image comes from the network. A NavigationState kept across
  * a configuration change wins over a saved Bundle, and a kept login route resumes its pending
  * target instead. Only a cold start reads an incoming link. The pre-draw listener holds back
  * cookies, queued images, the first public read, the credential load and bootstrap until the
  * first frame is drawn. While initialFrame stays true, bootstrap returns early and bindImage and
  * getPublic only queue work. bootstrap runs after the credential load so that device restore sees
  * the loaded credential.
  */
 @Override public void onCreate(Bundle saved){deviceCredentials=new NativeDeviceCredentialStore(this);super.onCreate(saved);images=new ImageStore(this);photoSourcesDisk=new NativePhotoSourcesDiskCache(getCacheDir());guestBasket=new NativeGuestBasket(this);member=new NativeMemberScreens(this);commerce=new NativeCommerceScreens(this);landing=new NativeLandingScreens(this);try(InputStream in=getAssets().open("brand/manifest.json")){JSONArray assets=new JSONObject(new String(NativeHttp.readBounded(in,131072),StandardCharsets.UTF_8)).getJSONArray("assets");for(int i=0;i<assets.length();i++){JSONObject asset=assets.getJSONObject(i);bundledBrand.put(asset.getString("source_path"),asset);}}catch(Exception ignored){}buildShell();Object retained=getLastNonConfigurationInstance();interruptedSendNotice=saved!=null&&saved.getBoolean("native_submission_uncertain",false);if(retained instanceof NavigationState){NavigationState s=(NavigationState)retained;destination=s.destination;pendingRoute=s.route.equals("login")?s.pending:s.route;interruptedSendNotice|=s.interruptedSend;}else if(saved==null){String url=incomingUrl();if(url!=null)readLink(url);}String first=pendingRoute;pendingRoute="home";navigate(first);root.getViewTreeObserver().addOnPreDrawListener(new android.view.ViewTreeObserver.OnPreDrawListener(){@Override public boolean onPreDraw(){root.getViewTreeObserver().removeOnPreDrawListener(this);root.post(()->{if(destroyed)return;CookieManager.getInstance().setAcceptCookie(true);LegacyOfflineData.remove(NativeAppActivity.this);initialFrame=false;for(Runnable r:new ArrayList<>(initialImages))r.run();initialImages.clear();Runnable firstPublic=deferredPublicRead;deferredPublicRead=null;if(firstPublic!=null)firstPublic.run();apiWorker.execute(()->{try{deviceCredentials.load();}catch(Exception ignored){deviceStorageFailed=true;}runOnUiThread(()->{if(!destroyed)bootstrap();});});if(interruptedSendNotice){interruptedSendNotice=false;actionMessage("Vérifiez le dernier envoi","L’application a été interrompue pendant un envoi. Consultez vos commandes ou votre portefeuille avant de confirmer une nouvelle demande.");}});return true;}});
 // Android 13+ dispatches back navigation through OnBackInvokedDispatcher.
 if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.TIRAMISU)getOnBackInvokedDispatcher().registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT,this::goBack);}
 /**
  * incomingUrl returns null here, so a cold start reads a link only when an override supplies one.
  * params reads its arguments as key, value pairs and drops an unpaired trailing key; for example
  * params("a","1","b") gives {a=1}. A repeated key keeps its last value. The theme wrapper is
  * applied to the base context before the activity attaches it.
  */
 protected String incomingUrl(){return null;} static Map<String,String> params(String...pairs){Map<String,String> p=new HashMap<>();for(int i=0;i+1<pairs.length;i+=2)p.put(pairs[i],pairs[i+1]);return p;} private int dp(int v){return NativeUi.dp(this,v);} @Override protected void attachBaseContext(Context base){super.attachBaseContext(NativeTheme.wrap(base));}
 /**
  * The views are added in a fixed order: a 56dp header, a 2dp progress bar, a body with weight 1
  * that takes the rest of the height, and the tab bar. The brand image and the cart icon go
  * through selectTab, so they do nothing while a mutation runs. The settings icon calls navigate
  * directly. nav() at the end creates the tab items.
  */
 private void buildShell(){root=NativeUi.column(this);root.setBackgroundColor(getColor(R.color.background));NativeUi.insets(this,root);header=new LinearLayout(this);header.setGravity(Gravity.CENTER_VERTICAL);header.setPadding(dp(16),dp(4),dp(8),dp(4));header.setBackgroundColor(getColor(R.color.surface));ImageView brand=new ImageView(this);brand.setImageResource(R.drawable.uplink_full);brand.setContentDescription("Nexora Hub");brand.setScaleType(ImageView.ScaleType.FIT_START);header.addView(brand,new LinearLayout.LayoutParams(0,dp(40),1));brand.setOnClickListener(v->selectTab("home"));header.addView(NativeUi.iconButton(this,R.drawable.nav_cart,"Mon panier",v->selectTab("cart")));header.addView(NativeUi.iconButton(this,R.drawable.nav_moon,"Changer le thème",v->NativeTheme.toggle(this)));header.addView(NativeUi.iconButton(this,R.drawable.nav_settings,"Paramètres",v->navigate("settings")));root.addView(header,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,dp(56)));progress=new ProgressBar(this,null,android.R.attr.progressBarStyleHorizontal);progress.setIndeterminate(true);progress.setVisibility(View.GONE);root.addView(progress,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,dp(2)));body=NativeUi.column(this);root.addView(body,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,0,1));navigation=new LinearLayout(this);navigation.setBackgroundColor(getColor(R.color.surface));navigation.setPadding(dp(4),dp(5),dp(4),dp(5));root.addView(navigation);setContentView(root);nav();}
 /**
  * The header and the tab bar are hidden on the login, register and forgot screens. The account
  * tab also counts as active on its sub-routes, such as settings, orders, wallet, recharge and
  * privacy, and the cart tab counts as active on guestcart. Each item and its icon, badge and
  * label are created on the first call only, at fixed indexes; later calls just restyle them.
  */
 private void nav(){boolean auth=route.equals("login")||route.equals("register")||route.equals("forgot");header.setVisibility(auth?View.GONE:View.VISIBLE);navigation.setVisibility(auth?View.GONE:View.VISIBLE);String[] names={"Accueil","Boutique","Panier","Partener","Compte"},args={"home","shop","cart","partner","account"};int[] icons={R.drawable.nav_home,R.drawable.nav_shop,R.drawable.nav_cart,R.drawable.nav_partner,R.drawable.nav_account};for(int i=0;i<names.length;i++){String arg=args[i];boolean active=arg.equals(route)||(arg.equals("account")&&(route.equals("settings")||route.equals("orders")||route.equals("wallet")||route.equals("recharge")||route.equals("retrait")||route.equals("overview")||route.equals("help")||route.equals("privacy")))||(arg.equals("cart")&&route.equals("guestcart"));if(navItems[i]==null){LinearLayout item=NativeUi.column(this);navItems[i]=item;item.setGravity(Gravity.CENTER);item.setPadding(dp(2),dp(5),dp(2),dp(5));item.setFocusable(true);item.setBackground(NativeUi.clickableSurface(this,R.color.surface,12));item.setContentDescription(names[i]+(active?", sélectionné":""));FrameLayout frame=new FrameLayout(this);item.addView(frame,new LinearLayout.LayoutParams(dp(40),dp(23)));ImageView icon=new ImageView(this);navIcons[i]=icon;icon.setImageResource(icons[i]);frame.addView(icon,new FrameLayout.LayoutParams(dp(23),dp(23),Gravity.CENTER));TextView badge=NativeUi.text(this,"",9,true);navBadges[i]=badge;badge.setGravity(Gravity.CENTER);badge.setTextColor(getColor(R.color.on_orange));badge.setBackground(NativeUi.filled(this,R.color.brand_orange,10));frame.addView(badge,new FrameLayout.LayoutParams(dp(21),dp(15),Gravity.TOP|Gravity.END));NativeUi.addSpace(item,4);TextView label=NativeUi.text(this,names[i],10,active);navLabels[i]=label;label.setGravity(Gravity.CENTER);item.addView(label);item.setOnClickListener(v->selectTab(arg));NativeUi.pressFeedback(item);navigation.addView(item,new LinearLayout.LayoutParams(0,dp(54),1));}
  // Only the cart tab shows a badge, counted from the guest basket; a count of 0 hides it, and 150
  // shows "99+". When the badge is shown, the content description is replaced so screen readers
  // announce the item count. guestBasket is checked for null so the badge stays hidden if no
  // basket exists yet.
  navItems[i].setSelected(active);navItems[i].setContentDescription(names[i]+(active?", sélectionné":""));navIcons[i].setColorFilter(getColor(active?R.color.accent:R.color.muted));navLabels[i].setTextColor(getColor(active?R.color.accent:R.color.muted));navLabels[i].setTypeface(NativeUi.font(this,active));int count=arg.equals("cart")&&guestBasket!=null?guestBasket.count():0;navBadges[i].setVisibility(count>0?View.VISIBLE:View.GONE);navBadges[i].setText(count>99?"99+":String.valueOf(count));if(count>0)navItems[i].setContentDescription("Panier, "+count+" articles préparés"+(active?", sélectionné":""));}}
 /**
  * bootstrap does nothing if the activity is destroyed, before the first frame, during a local
  * logout, during a mutation, or while the previous bootstrap ticket is still current. The last
  * check merges repeated calls into one request. request applies the reply through setSession. The
  * callback then lets restoreDeviceSession try first, and it runs finishBootstrap directly only
  * when device restore declines the job.
  */
 private void bootstrap(){if(destroyed||initialFrame||localLogout||requestGate.mutationInProgress()||requestGate.current(bootstrapTicket))return;request(SESSION,false,params("action","bootstrap"),null,data->{Runnable finish=()->finishBootstrap();if(restoreDeviceSession(finish))return;finish.run();});}
 /**
  * A user who becomes signed in while on an auth screen is sent to "signedin", which navigate
  * resolves to pendingRoute. Otherwise the one read that get queued while the session was
  * unconfirmed runs first. Failing that, home loads the wallet and non-public routes refresh. Shop
  * needs nothing here because its data is public.
  */
 private void finishBootstrap(){readFailed=false;if(canReadMember()&&(route.equals("login")||route.equals("register")||route.equals("forgot"))){navigate("signedin");return;}Runnable deferred=deferredRead;deferredRead=null;if(deferred!=null)deferred.run();else if(route.equals("home"))loadHomeWallet(false);else if(!publicRoute())refreshPageData();}
 /**
  * The return value is true when this method has taken over the job of running done. The owned
  * wrapper runs done only if the user has not navigated away. If they have, it drains a deferred
  * read, or finishes the bootstrap when there is nothing to drain and no edit or dialog is in the
  * way. An expired credential is cleared, using seconds since the epoch. When signed in, a
  * credential for another account is dropped, a pending one is committed, and remember is tried
  * once per account id. When signed out, resume is tried once per recovery cycle.
  */
 private boolean restoreDeviceSession(Runnable done){if(!deviceCapability||deviceFlowBusy||deviceStorageFailed||destroyed||localLogout)return false;int source=generation;Runnable owned=()->{if(destroyed||localLogout)return;if(source!=generation){if(!drainDeviceRead()&&!pageEdited&&!hasDialogs())finishBootstrap();}else{done.run();drainDeviceRead();}};NativeDeviceCredential current=deviceCredentials.current();long now=System.currentTimeMillis()/1000L;if(current!=null&&current.expired(now)){deviceCredentials.clear();current=null;}if(canReadMember()){int account=session.optInt("account_id");if(current!=null&&current.account!=account){deviceCredentials.clear();current=null;}if(current!=null&&current.pending!=null){commitDevice(current.preferred(),owned);return true;}if(current==null&&deviceEnrollmentAllowed&&deviceRememberAttempted!=account){deviceRememberAttempted=account;deviceFlowBusy=true;requestDevice("device_remember",null,data->{deviceFlowBusy=false;owned.run();},error->{deviceFlowBusy=false;owned.run();});return true;}return false;}if(current==null||deviceRecoveryAttempted)return false;deviceRecoveryAttempted=true;resumeDevice(current,current.preferred(),owned,true);return true;}
 /**
  * If the resume call returns 401, fallback is allowed, the credential has a pending token and
  * used was not saved.current, the call is retried once with saved.current. fallbackAllowed=false
  * stops a second retry. After any other 401, or the account_changed code, the stored credential
  * is cleared. done runs on every path, whether the call succeeds or fails.
  */
 private void resumeDevice(NativeDeviceCredential saved,String used,Runnable done,boolean fallbackAllowed){deviceFlowBusy=true;NativeReply accepted=data->{deviceFlowBusy=false;NativeDeviceCredential current=deviceCredentials.current();if(!deviceStorageFailed&&current!=null&&current.pending!=null)commitDevice(current.preferred(),done);else done.run();};requestDevice("device_resume",used,accepted,error->{deviceFlowBusy=false;boolean stale=error instanceof NativeApiClient.Failure&&((NativeApiClient.Failure)error).status==401;if(stale&&fallbackAllowed&&saved.pending!=null&&!saved.current.equals(used)){resumeDevice(saved,saved.current,done,false);return;}if(stale||error instanceof NativeApiClient.Failure&&"account_changed".equals(((NativeApiClient.Failure)error).code))deviceCredentials.clear();done.run();});}
 /**
  * Success and failure behave the same here: the busy flag is cleared and done runs, so a failed
  * commit is not shown to the user.
  */
 private void commitDevice(String used,Runnable done){deviceFlowBusy=true;requestDevice("device_commit",used,data->{deviceFlowBusy=false;done.run();},error->{deviceFlowBusy=false;done.run();});}
 /**
  * This check runs on the worker as well as the UI thread. The flow ticket must still match the
  * credential store epoch and the account it was issued for.
  */
 private boolean currentDeviceWork(NativeDeviceFlow.Ticket ticket){return !destroyed&&deviceFlow.current(ticket,deviceCredentials.epoch(),ticket.account);}
 /**
  * This adds checks that only matter on the UI thread: no local logout may be running, and the
  * session account must not have changed since the ticket was issued.
  */
 private boolean currentDeviceFlow(NativeDeviceFlow.Ticket ticket){return currentDeviceWork(ticket)&&!localLogout&&ticket.account==session.optInt("account_id");}
 /**
  * The expected account and the credential epoch are captured before the call, so a reply that
  * arrives after a logout or an account switch fails currentDeviceWork. With no tokens in the
  * session, the call fails at once and nothing reaches the network. persistDeviceReply runs on the
  * worker, so the credential is stored before the UI sees the reply. Cookies are applied before
  * any callback. If the reply names a different account, and the expected account was positive,
  * the device session is forgotten and the session invalidated, and neither callback runs.
  */
 private void requestDevice(String action,String used,NativeReply accepted,DeviceFailure failed){int expected=session.optInt("account_id");long before=deviceCredentials.epoch();NativeDeviceFlow.Ticket ticket=deviceFlow.begin(before,expected);JSONObject tokens=session.optJSONObject("tokens");if(tokens==null){failed.failed(new IOException("Authentication bootstrap unavailable"));return;}Map<String,String> values=params("action",action,"android_csrf",tokens.optString("android_csrf"),"expected_account_id",String.valueOf(expected));if(used!=null)values.put("device_token",used);String cookie=CookieManager.getInstance().getCookie(SitePolicy.BASE.toString());apiWorker.execute(()->{if(!currentDeviceWork(ticket))return;try{NativeApiClient.Response response=deviceApi.request(SESSION,true,values,cookie,null);if(!currentDeviceWork(ticket))return;response.credentialSaved=persistDeviceReply(response.data,action,used,before,expected);runOnUiThread(()->{if(!currentDeviceFlow(ticket))return;applyCookies(response.cookies,()->{if(!currentDeviceFlow(ticket))return;if(!response.credentialSaved)deviceStorageFailed=true;int account=response.data.optInt("account_id");if(expected>0&&account!=expected){forgetDeviceSession();invalidateSession();return;}if(response.data.has("authenticated")&&response.data.has("tokens"))setSession(response.data);accepted.accept(response.data);});});}catch(Exception error){runOnUiThread(()->{if(currentDeviceFlow(ticket))failed.failed(error);});}});}
 /**
  * This runs the read that request deferred while a device call was busy, and only for the current
  * generation. It returns true when a read ran, so restoreDeviceSession finishes the bootstrap
  * only when nothing was drained.
  */
 private boolean drainDeviceRead(){if(destroyed||localLogout||deviceFlowBusy||busy||pageEdited||hasDialogs()||requestGate.mutationInProgress())return false;Runnable deferred=deviceFlow.takeRead(generation);if(deferred==null)return false;deferred.run();return true;}
 /**
  * Every screen builder calls screen() first. It cancels image work, discards any stored tab page
  * for the route, clears the refresh runnable and the edited flag, and sets visibleRoute. The
  * entry animation runs only if the page is still attached and the generation has not moved on.
  * LocalScrollView adds pull-to-refresh: a touch that starts and ends at scroll position 0 and
  * moves more than 96dp downward triggers refresh; at density 3, that is 288 pixels.
  */
 @Override public Activity activity(){return this;} @Override public LinearLayout screen(String title){clearImageJobs();images.cancelDownloads();tabs.discard(route);visibleRoute=route;body.removeAllViews();pageRefresh=null;pageEdited=false;ScrollView scroll=new LocalScrollView();scroll.setFillViewport(true);scroll.setClipToPadding(false);LinearLayout screen=NativeUi.column(this);screen.setPadding(dp(16),dp(16),dp(16),dp(24));screen.setFocusableInTouchMode(true);screen.requestFocus();scroll.addView(screen);body.addView(scroll,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));if(title!=null&&!title.isEmpty()){screen.addView(NativeUi.text(this,title,24,true));NativeUi.addSpace(screen,16);}int owner=generation;screen.post(()->{if(!destroyed&&owner==generation&&screen.isAttachedToWindow())NativeUi.enter(screen);});nav();return screen;} private final class LocalScrollView extends ScrollView{private float startY;private boolean top;LocalScrollView(){super(NativeAppActivity.this);}@Override public boolean onTouchEvent(android.view.MotionEvent event){if(event.getActionMasked()==android.view.MotionEvent.ACTION_DOWN){startY=event.getY();top=getScrollY()==0;}if(event.getActionMasked()==android.view.MotionEvent.ACTION_UP&&top&&getScrollY()==0&&event.getY()-startY>dp(96)){performClick();refresh();}return super.onTouchEvent(event);}@Override public boolean performClick(){return super.performClick();}}
 /**
  * A capability flag is updated only when the reply carries it, so a partial reply keeps the
  * earlier value. A switch between two positive account ids forgets the device session. Leaving an
  * account, which includes signing out to id 0, purges images and photo sources. sessionConfirmed
  * needs the "authenticated" key, and canReadMember also needs its value to be true. accountPrompt
  * uses its view tag so it draws the prompt only once. requireAccount stores the current route as
  * the return target before it shows the login screen.
  */
 @Override public JSONObject session(){return session;} @Override public void setSession(JSONObject value){if(value.has("home_summary_capability"))homeSummaryCapability=value.optBoolean("home_summary_capability");if(value.has("device_session_capability"))deviceCapability=value.optBoolean("device_session_capability");if(value.has("device_session_enrollment_allowed"))deviceEnrollmentAllowed=value.optBoolean("device_session_enrollment_allowed");int previous=session.optInt("account_id"),next=value.optInt("account_id");NativeDeviceCredential stored=deviceCredentials.current();if(next>0&&stored!=null&&stored.account!=next)forgetDeviceSession();if(tabs.scope(value.optBoolean("authenticated")?next:0)&&landing!=null){landing.clearAccountState();homeWalletReadGeneration=-1;}if(previous>0&&next>0&&previous!=next)forgetDeviceSession();if(previous>0&&previous!=next){clearImageJobs();images.purge();clearProductPhotoSources();}session=value;sessionConfirmed=value.has("authenticated");nav();if(route.equals("home")&&landing!=null)landing.homeWalletState();} @Override public boolean canReadMember(){return sessionConfirmed&&session.optBoolean("authenticated");} @Override public void setPageRefresh(Runnable refresh){pageRefresh=refresh;} @Override public void accountPrompt(LinearLayout screen,String title){if(!canReadMember()&&screen.findViewWithTag("account-prompt")==null){screen.removeAllViews();LinearLayout card=NativeUi.card(this);card.setTag("account-prompt");card.addView(NativeUi.text(this,title,18,true));NativeUi.addSpace(card,8);card.addView(NativeUi.text(this,"Retrouvez votre espace personnel avec votre compte Nexora.",14,false));NativeUi.addSpace(card,14);card.addView(NativeUi.button(this,"Se connecter",true,v->requireAccount(()->{})));NativeUi.addSpace(card,8);card.addView(NativeUi.button(this,"Créer un compte",false,v->navigate("register")));LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);params.bottomMargin=dp(16);screen.addView(card,params);}} @Override public void requireAccount(Runnable continueTo){if(canReadMember())continueTo.run();else{pendingRoute=route;navigate("login");if(!sessionConfirmed)bootstrap();}}
 /**
  * Tapping the cart from a guest route stands for guestcart. Tapping the tab already on screen is
  * ignored, so its page is not rebuilt. navigate receives the original name and applies the same
  * guest mapping again.
  */
 private void selectTab(String destination){if(requestGate.mutationInProgress())return;String target=destination.equals("cart")&&route.startsWith("guest")?"guestcart":destination;if(target.equals(route)&&target.equals(visibleRoute))return;navigate(destination);}
 /**
  * This walks the parent chain upward and stops at the first parent that is not a View. It returns
  * true when container is the candidate itself or one of its ancestors.
  */
 private static boolean within(View candidate,View container){for(View current=candidate;current!=null;current=current.getParent() instanceof View?(View)current.getParent():null){if(current==container)return true;}return false;}
 /**
  * Only a tab route whose page is the single visible child of the body is stored. Image jobs still
  * current inside the page are recorded so restoreTab can bind them again. readPending is set when
  * any read was busy, failed or deferred, and that makes a later restore refresh the page. The
  * edited state is kept only if no dialog is open.
  */
 private void keepCurrentTab(){if(!NativeTabStore.isTab(route)||!route.equals(visibleRoute)||body.getChildCount()!=1)return;View page=body.getChildAt(0);List<ImageBinding> pictures=new ArrayList<>();for(PendingImage pending:new ArrayList<>(imageJobs.values())){ImageView image=pending.view.get();if(image!=null&&currentImage(pending)&&within(image,page))pictures.add(new ImageBinding(image,pending.path,pending.version,pending.targetPx,pending.detail));}settleTabAnimations(page);tabs.keep(route,new TabPage(page,destination,pageRefresh,pageEdited&&!hasDialogs(),busy||publicBusy()||readFailed||publicReadFailed||deferredRead!=null||deferredPublicRead!=null,readFailed||publicReadFailed,pictures));trimRetainedPhotos(false);}
 /**
  * This resets animated properties on every view in the tree, so a page stored in the middle of
  * its entry animation comes back fully visible.
  */
 private void settleTabAnimations(View view){view.animate().cancel();view.setAlpha(1f);view.setTranslationY(0f);view.setScaleX(1f);view.setScaleY(1f);if(view instanceof ImageView)NativeImageOpacity.restore((ImageView)view);if(view instanceof ViewGroup){ViewGroup group=(ViewGroup)view;for(int i=0;i<group.getChildCount();i++)settleTabAnimations(group.getChildAt(i));}}
 /**
  * The identity set counts each bitmap once even when several views share it. The total is each
  * bitmap's allocation size, not its width times height.
  */
 private long retainedPhotoBytes(View view,Set<Bitmap> bitmaps){long total=0;if(view instanceof ImageView&&((ImageView)view).getDrawable() instanceof BitmapDrawable){Bitmap bitmap=((BitmapDrawable)((ImageView)view).getDrawable()).getBitmap();if(bitmap!=null&&!bitmap.isRecycled()&&bitmaps.add(bitmap))total=bitmap.getAllocationByteCount();}if(view instanceof ViewGroup){ViewGroup group=(ViewGroup)view;for(int i=0;i<group.getChildCount();i++)total+=retainedPhotoBytes(group.getChildAt(i),bitmaps);}return total;}
 /**
  * Only ImageViews that carry an image-path tag and show a bitmap are released. A view not yet
  * listed gets a default binding, using the brand hash as its version, so restoreTab can load it
  * again. The view then shows the placeholder, so the page no longer keeps the bitmap alive.
  */
 private void releaseRetainedPhotos(TabPage page,View view){if(view instanceof ImageView&&view.getTag() instanceof String&&SitePolicy.imagePath((String)view.getTag())&&((ImageView)view).getDrawable() instanceof BitmapDrawable){ImageView image=(ImageView)view;String path=(String)view.getTag();boolean known=false;for(ImageBinding value:page.images){if(value.view==image){known=true;break;}}if(!known){JSONObject hashes=session.optJSONObject("brand_hashes");page.images.add(new ImageBinding(image,path,hashes==null?"":hashes.optString(path)));}image.animate().cancel();image.setImageDrawable(NativeUi.imagePlaceholder(this));NativeImageOpacity.restore(image);}if(view instanceof ViewGroup)for(int i=0;i<((ViewGroup)view).getChildCount();i++)releaseRetainedPhotos(page,((ViewGroup)view).getChildAt(i));}
 /**
  * The budget is one eighth of the maximum heap, kept between 4 MiB and 24
  * MiB: a 256 MiB heap gives 24 MiB, and a 48 MiB heap gives 6 MiB. An emergency trim skips the
  * count and releases the photos of every stored page. Otherwise the photos are released only when
  * the total is over budget.
  */
 private void trimRetainedPhotos(boolean emergency){List<TabPage> pages=tabs.retained();long limit=Math.max(4L*1024L*1024L,Math.min(24L*1024L*1024L,Runtime.getRuntime().maxMemory()/8L));long total=0;Set<Bitmap> bitmaps=Collections.newSetFromMap(new IdentityHashMap<>());if(!emergency)for(TabPage page:pages)total+=retainedPhotoBytes(page.view,bitmaps);if(emergency||total>limit)for(TabPage page:pages)releaseRetainedPhotos(page,page.view);}
 /**
  * Images are bound again only where the view's tag still equals the stored path, so a view reused
  * for another picture keeps that picture. The refresh is posted rather than run at once, and it
  * checks the generation and open dialogs again when it runs. An edited page is never refreshed
  * automatically.
  */
 private void restoreTab(TabPage page){body.removeAllViews();body.addView(page.view,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));visibleRoute=route;destination=new HashMap<>(page.destination);pageRefresh=page.refresh;pageEdited=page.edited;readFailed=page.failed;for(ImageBinding binding:page.images)if(binding.path.equals(binding.view.getTag()))bindImage(binding.view,binding.path,binding.version,binding.targetPx,false,binding.detail);if(route.equals("home"))landing.homeWalletState();nav();if((page.readPending||tabs.needsRefresh(route))&&!pageEdited){tabs.refreshed(route);int target=generation;body.post(()->{if(!destroyed&&generation==target&&!hasDialogs())refresh();});}}
 /**
  * Nothing navigates during a mutation. The route name is resolved first, and "signedin" becomes
  * pendingRoute, or home when that is an auth screen. generation is raised before reads, images
  * and dialogs are cancelled, so callbacks from the old screen fail their checks. A link discards
  * the stored page for its target. A fresh tab clears destination, except when coming from an auth
  * screen, which carries it through. An unknown route draws home. An unconfirmed session or an
  * auth screen bootstraps, and finishBootstrap then sends a signed-in user away from login.
  */
 @Override public void navigate(String next){if(requestGate.mutationInProgress())return;if(next.equals("cart")&&route.startsWith("guest"))next="guestcart";if(next.equals("signedin")){next=pendingRoute;pendingRoute="home";if(next.equals("login")||next.equals("register")||next.equals("forgot"))next="home";}if(canReadMember()&&(next.equals("login")||next.equals("register")))next="home";boolean linked=linkDestination;linkDestination=false;String previous=route;if(linked||next.equals(route))tabs.discard(next);else keepCurrentTab();TabPage restored=linked?null:tabs.take(next);generation++;clearImageJobs();images.cancelDownloads();requestGate.invalidateReads();api.cancel();cancelPublicRead();homeWalletReadGeneration=-1;busy=false;mutation=false;deferredRead=null;deferredPublicRead=null;initialImages.clear();pageRefresh=null;pageEdited=false;readFailed=false;pendingReadRecovery=false;homeProductsFailed=false;progress.setVisibility(View.GONE);dismissDialogs();if(!linked&&restored==null&&NativeTabStore.isTab(next)&&!next.equals(previous)&&!previous.equals("login")&&!previous.equals("register")&&!previous.equals("forgot"))destination=new HashMap<>();route=next;nav();commerce.setGuestSlug(destination.get("boutique"));if(restored!=null){restoreTab(restored);if(!sessionConfirmed)bootstrap();return;}switch(next){case "home":landing.home();break;case "shop":commerce.shop(destination);break;case "cart":if(canReadMember())commerce.cart();else commerce.visitorCart();break;case "guestcart":commerce.guestCart();break;case "partner":if(canReadMember())commerce.partner(partnerSection(destination.get("section")),null);else landing.restricted("partner");break;case "account":landing.account();break;case "overview":if(canReadMember())homePage();else landing.restricted("overview");break;case "orders":if(canReadMember())commerce.orders(orderFilter(destination.get("filter")),null);else landing.restricted("orders");break;case "wallet":if(canReadMember())member.walletShell();else landing.restricted("wallet");break;case "settings":member.settingsShell();break;case "help":landing.help();break;case "login":member.login();break;case "register":member.register(parseInt(destination.get("parrain"),0));break;case "forgot":member.login();rememberDestination("forgot",params());member.forgot();break;case "privacy":member.privacy(destination.get("version"));break;case "guestshop":commerce.guestShop(destination);break;case "guesttracking":commerce.guestTracking(destination.get("suivi"));break;case "recharge":case "retrait":if(canReadMember())member.walletShell(next);else requireAccount(()->{});break;case "logout":if(canReadMember())member.logout();else navigate("account");break;default:route="home";landing.home();break;}if(!sessionConfirmed||next.equals("login")||next.equals("register")||next.equals("forgot"))bootstrap();}
 /**
  * parseInt returns the fallback for any failure, null included; for example, "12a" gives the
  * fallback. partnerSection accepts three known section names and maps any other value to
  * boutique.
  */
 static int parseInt(String source,int fallback){try{return Integer.parseInt(source);}catch(Exception ignored){return fallback;}} private static String partnerSection(String value){return "selection".equals(value)||"commandes".equals(value)||"commissions".equals(value)?value:"boutique";}
 /**
  * The page is drawn once with null data to show placeholders, and then load runs. If the session
  * has been lost, load calls navigate("overview"), which draws the restricted screen instead.
  * Pull-to-refresh reuses the same load runnable.
  */
 private void homePage(){LinearLayout screen=screen("Mon activité Nexora");member.homeInto(screen,null);Runnable load=()->{if(!canReadMember()){navigate("overview");return;}get(SESSION,params("action","home"),data->member.homeInto(screen,data));};setPageRefresh(load);load.run();}
 /**
  * Each card gets weight 1 and zero width, so the actions in a row share its width evenly.
  */
 private void quickAction(LinearLayout row,String text,int icon,String target){LinearLayout card=NativeUi.column(this);card.setGravity(Gravity.CENTER);card.setPadding(dp(6),dp(12),dp(6),dp(12));card.setBackground(NativeUi.clickableSurface(this,R.color.brand_soft,14));ImageView image=new ImageView(this);image.setImageResource(icon);image.setColorFilter(getColor(R.color.accent));card.addView(image,new LinearLayout.LayoutParams(dp(24),dp(24)));NativeUi.addSpace(card,8);TextView label=NativeUi.text(this,text,12,true);label.setGravity(Gravity.CENTER);card.addView(label);card.setFocusable(true);card.setContentDescription(text);card.setOnClickListener(v->navigate(target));LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1);params.setMargins(dp(3),0,dp(3),0);row.addView(card,params);}
 /**
  * Only the prompt container changes on load. It is filled either with the account header or with
  * the sign-in prompt, and the buttons below it stay fixed.
  */
 private void accountPage(){LinearLayout screen=screen("Mon compte");LinearLayout prompt=NativeUi.column(this);screen.addView(prompt);prompt.addView(NativeUi.skeletonCard(this,false,2));NativeUi.addSpace(screen,16);screen.addView(NativeUi.button(this,"Mes commandes",false,v->navigate("orders")));NativeUi.addSpace(screen,10);screen.addView(NativeUi.button(this,"Mon portefeuille",false,v->navigate("wallet")));NativeUi.addSpace(screen,10);screen.addView(NativeUi.button(this,"Paramètres",false,v->navigate("settings")));NativeUi.addSpace(screen,10);screen.addView(NativeUi.button(this,"Politique de confidentialité",false,v->navigate("privacy")));Runnable load=()->{if(!canReadMember()){accountPrompt(prompt,"Votre compte Nexora");return;}get(SESSION,params("action","settings"),data->member.accountHeaderInto(prompt,data));};setPageRefresh(load);load.run();}
 /**
  * A non-public route without a confirmed session bootstraps, and finishBootstrap refreshes the
  * page afterwards. refreshPageData skips pages with unsaved edits or open dialogs, so a reload
  * never overwrites input. hasDialogs also counts the member helper's own dialog.
  */
 @Override public void refresh(){if(requestGate.mutationInProgress())return;if(!sessionConfirmed&&!publicRoute())bootstrap();else refreshPageData();} private void refreshPageData(){if(pageRefresh==null||pageEdited||hasDialogs()||requestGate.mutationInProgress())return;pageRefresh.run();} private boolean hasDialogs(){return !dialogs.isEmpty()||member!=null&&member.hasOpenDialog();}
 /**
  * This changes route and merges values without rebuilding the screen. navigate uses it to switch
  * the forgot case while the login screen stays underneath.
  */
 void rememberDestination(String next,Map<String,String> value){route=next;destination.putAll(value);nav();}
 private boolean publicRoute(){return route.equals("home")||route.equals("shop");} NativeGuestBasket guestBasket(){return guestBasket;}
 /**
  * homeWalletReadGeneration is reset so the wallet can load again on a manual refresh. The wallet
  * loads here only once the session is confirmed; otherwise it waits for afterHomeProducts to
  * start the bootstrap.
  */
 void commerceHomeProducts(LinearLayout productsSection){Runnable load=()->{homeWalletReadGeneration=-1;landing.homeWalletState();commerce.homeProducts(productsSection,true);if(sessionConfirmed)loadHomeWallet(false);};setPageRefresh(load);load.run();}
 LinearLayout productTile(JSONObject product){return commerce.productCard(product,false);}
 /**
  * Matching homeWalletReadGeneration to the current generation lets the wallet read start only
  * once per screen. The failure callback resets the marker only for the same generation, which
  * allows a later retry. The network_preview flag is sent only when the session reports the
  * summary capability.
  */
 private boolean publicBusy(){return publicGate.current(publicTicket);} private void cancelPublicRead(){publicGate.invalidateReads();publicApi.cancel();publicReadFailed=false;} private void loadHomeWallet(boolean fallback){if(destroyed||!route.equals("home"))return;landing.homeWalletState();if(!canReadMember()||busy||pageEdited||hasDialogs()||requestGate.mutationInProgress()||homeWalletReadGeneration==generation)return;int target=generation;homeWalletReadGeneration=target;Map<String,String> values=params("action","home");if(homeSummaryCapability)values.put("network_preview","0");get(SESSION,values,res->landing.homeWalletData(res),()->{if(generation==target)homeWalletReadGeneration=-1;});}
 /**
  * Marking a page edited cancels the read in flight, so a late reply cannot overwrite what the
  * user is typing. A mutation in progress is never cancelled this way. basketChanged flags the
  * cart tab as needing a refresh only when the cart is not the current route.
  */
 private void afterHomeProducts(boolean fallback){homeProductsFailed=fallback;if(destroyed||!route.equals("home")||busy||pageEdited||hasDialogs()||requestGate.mutationInProgress())return;if(!sessionConfirmed)bootstrap();else loadHomeWallet(fallback);} void basketChanged(){if(!route.equals("cart"))tabs.changed("cart");nav();} void accountHeaderInto(LinearLayout header,JSONObject data){member.accountHeaderInto(header,data);} void showReferralNetwork(JSONObject network){if(canReadMember()&&!operationInProgress())member.network(network);} Map<String,String> destinationSnapshot(){return new HashMap<>(destination);} void markPageEdited(){pageEdited=true;cancelReadForInput();} void cancelReadForInput(){if(!requestGate.mutationInProgress()){deviceFlow.discardRead();requestGate.invalidateReads();api.cancel();homeWalletReadGeneration=-1;busy=false;readFailed=false;pendingReadRecovery=false;progress.setVisibility(View.GONE);}} void clearPageEdited(){pageEdited=false;}
 /**
  * Until the session is confirmed, get stores one deferred read, replacing any earlier one, and
  * starts a bootstrap. Before the first frame, getPublic queues itself instead of running. Each
  * public read takes a new ticket, so a newer read supersedes an older one. A public reply that
  * carries an account id, authentication, tokens or a profile counts as a failure. A failure that
  * happened while recovery was pending calls connectionReturned.
  */
 @Override public void get(String path,Map<String,String> values,NativeReply accepted){get(path,values,accepted,null);} @Override public void get(String path,Map<String,String> values,NativeReply accepted,Runnable failed){if(!sessionConfirmed){int target=generation;deferredRead=()->{if(!destroyed&&target==generation)request(path,false,values,null,accepted,failed);};bootstrap();return;}request(path,false,values,null,accepted,failed);} @Override public void post(String path,Map<String,String> values,NativeReply accepted){if(SESSION.equals(path)&&"logout".equals(values.get("action")))logoutDevice(accepted);else request(path,true,values,null,accepted);} void getPublic(String path,Map<String,String> values,NativeReply accepted){getPublic(path,values,accepted,null);} boolean catalogueReadAllowed(View owner){return owner.isAttachedToWindow()&&owner.isShown()&&!hasDialogs()&&!operationInProgress()&&!publicBusy();} void getPublic(String path,Map<String,String> values,NativeReply accepted,Runnable failed){String action=values.get("action");if(!COMMERCE.equals(path)||!("catalogue".equals(action)||"product".equals(action)))return;if(destroyed||localLogout||requestGate.mutationInProgress())return;if(initialFrame){int target=generation;deferredPublicRead=()->{if(!destroyed&&target==generation)getPublic(path,values,accepted,failed);};return;}int target=generation;Map<String,String> copy=new HashMap<>(values);long ticket=publicGate.beginRead();publicTicket=ticket;publicReadFailed=false;publicApi.cancel();publicWorker.execute(()->{if(destroyed||target!=generation||!publicGate.current(ticket))return;try{NativeApiClient.Response response=publicApi.request(path,false,copy,null,null);if(response.data.optInt("account_id",0)!=0||response.data.optBoolean("authenticated")||response.data.has("tokens")||response.data.has("profile"))throw new IOException("Public response scope invalid");runOnUiThread(()->{if(destroyed||target!=generation||!publicGate.finish(ticket)||localLogout||requestGate.mutationInProgress())return;publicReadFailed=false;accepted.accept(response.data);if(target==generation&&route.equals("home"))afterHomeProducts(false);});}catch(Exception error){runOnUiThread(()->{if(destroyed||target!=generation||!publicGate.finish(ticket)||localLogout)return;publicReadFailed=true;boolean deferred=pendingReadRecovery;pendingReadRecovery=false;if(failed!=null)failed.run();if(route.equals("home"))afterHomeProducts(true);if(deferred)connectionReturned();});}});}
 /**
  * Paths are length-prefixed in the key, so "a|b" gives "|3:a|b" while "a" and "b" give
  * "|1:a|1:b". A key in flight accepts up to 8 waiters, held by weak reference with cleared ones
  * pruned, and at most 4 keys can be in flight; past either limit, unavailable is called at once.
  * The disk cache is delivered first with refreshed=false and the network result after it with
  * refreshed=true. Waiters hear unavailable only when the network result was never delivered, even
  * if cached data was.
  */
 void productPhotoSources(int productId,List<String> paths,String coverSha256,PhotoSourcesReply reply){if(destroyed||localLogout||productId<=0||paths.isEmpty()||paths.size()>32)return;List<String> ordered=new ArrayList<>(paths);StringBuilder keyValue=new StringBuilder().append(productId).append('|').append(coverSha256);for(String path:ordered)keyValue.append('|').append(path.length()).append(':').append(path);String key=keyValue.toString();int target=photoSourcesEpoch;List<WeakReference<PhotoSourcesReply>> waiters=photoSourcesPending.get(key);if(waiters!=null){Iterator<WeakReference<PhotoSourcesReply>> values=waiters.iterator();while(values.hasNext())if(values.next().get()==null)values.remove();if(waiters.size()<8)waiters.add(new WeakReference<>(reply));else reply.unavailable();return;}if(photoSourcesPending.size()>=4){reply.unavailable();return;}waiters=new ArrayList<>();waiters.add(new WeakReference<>(reply));photoSourcesPending.put(key,waiters);photoMetadataWorker.execute(()->{Map<String,NativePhotoSourcesCache.Source> sources=null;boolean ready=false;try{try{sources=photoSourcesDisk.get(productId,ordered,coverSha256,System.currentTimeMillis());}catch(Exception ignored){}Map<String,NativePhotoSourcesCache.Source> cached=sources;if(cached!=null)runOnUiThread(()->deliverPhotoSources(key,target,cached,false));if(destroyed||target!=photoSourcesEpoch)return;NativeApiClient.Response response=photoMetadataApi.request(COMMERCE,false,params("action","product","id",String.valueOf(productId)),null,null);JSONObject product=response.data.optJSONObject("product");Map<String,NativePhotoSourcesCache.Source> current=readPhotoSources(product,productId,ordered,coverSha256);if(current==null||destroyed||target!=photoSourcesEpoch)return;try{photoSourcesDisk.put(productId,ordered,coverSha256,current,System.currentTimeMillis());}catch(Exception ignored){}runOnUiThread(()->deliverPhotoSources(key,target,current,true));ready=true;}catch(Exception ignored){}finally{boolean success=ready;runOnUiThread(()->{if(target!=photoSourcesEpoch)return;List<WeakReference<PhotoSourcesReply>> pending=photoSourcesPending.remove(key);if(!success&&!destroyed&&pending!=null)for(WeakReference<PhotoSourcesReply> value:pending){PhotoSourcesReply callback=value.get();if(callback!=null)callback.unavailable();}});}});}
 /**
  * The product id must match, gallery must match previews in length and order, gallery_detail must
  * match gallery in length, and a non-empty cover hash must match case-insensitively. Any mismatch
  * rejects the whole result. A missing detail entry, or one Source.create rejects, is skipped, so
  * the map can hold fewer entries than previews.
  */
 private static Map<String,NativePhotoSourcesCache.Source> readPhotoSources(JSONObject product,int productId,List<String> previews,String coverSha256){if(product==null||product.optInt("id")!=productId)return null;JSONArray gallery=product.optJSONArray("gallery"),detail=product.optJSONArray("gallery_detail");if(gallery==null||detail==null||gallery.length()!=previews.size()||detail.length()!=gallery.length())return null;JSONObject image=product.optJSONObject("image_detail");if(!coverSha256.isEmpty()&&(image==null||!coverSha256.equalsIgnoreCase(image.optString("sha256"))))return null;Map<String,NativePhotoSourcesCache.Source> result=new HashMap<>();for(int i=0;i<gallery.length();i++){if(!previews.get(i).equals(gallery.optString(i)))return null;JSONObject value=detail.optJSONObject(i);if(value==null)continue;NativePhotoSourcesCache.Source source=NativePhotoSourcesCache.Source.create(value.optString("path"),value.optString("sha256"),value.optInt("width"),value.optInt("height"));if(source!=null)result.put(previews.get(i),source);}return Collections.unmodifiableMap(result);}
 /**
  * The key stays in pending until the worker's finally block removes it, so both the cached and
  * the fresh delivery reach every waiter. The loop works on a copy so callbacks can register new
  * waiters while it runs.
  */
 private void deliverPhotoSources(String key,int token,Map<String,NativePhotoSourcesCache.Source> sources,boolean refreshed){if(destroyed||localLogout||token!=photoSourcesEpoch)return;List<WeakReference<PhotoSourcesReply>> waiters=photoSourcesPending.get(key);if(waiters==null)return;for(WeakReference<PhotoSourcesReply> value:new ArrayList<>(waiters)){PhotoSourcesReply callback=value.get();if(callback!=null)callback.accept(sources,refreshed);}}
 /**
  * Raising the epoch makes in-flight metadata work and queued deliveries stop. Clearing the disk
  * cache runs on the metadata worker, which keeps it in order behind any read or write already
  * queued there.
  */
 private void clearProductPhotoSources(){photoSourcesEpoch++;photoMetadataApi.cancel();photoSourcesPending.clear();if(commerce!=null)commerce.clearPhotoSources();if(!destroyed)photoMetadataWorker.execute(()->photoSourcesDisk.clear());}
 /**
  * Any request other than the home summary resets the wallet marker, so the wallet reloads later.
  * While a device call is busy, a write is refused with a short notice, and a read is queued with
  * a copy of its values so that drainDeviceRead can run it for the same generation.
  */
 private void request(String path,boolean post,Map<String,String> values,NativeApiClient.Upload upload,NativeReply accepted){request(path,post,values,upload,accepted,null);} private void request(String path,boolean post,Map<String,String> values,NativeApiClient.Upload upload,NativeReply accepted,Runnable failed){if(destroyed||localLogout||requestGate.mutationInProgress())return;if(!SESSION.equals(path)||!"home".equals(values.get("action")))homeWalletReadGeneration=-1;if(deviceFlowBusy){if(post)message("Patientez un instant avant de confirmer.");else{int target=generation;Map<String,String> snapshot=new HashMap<>(values);deviceFlow.deferRead(target,()->{if(!destroyed&&target==generation)request(path,false,snapshot,upload,accepted,failed);});}return;}
  // A write sent before tokens exist starts a bootstrap and keeps the input. A ticket of 0 drops
  // the request. Writes add the CSRF token and the expected account, and they lock the inputs,
  // including open dialogs. Cookies are applied before the reply is used. A reply for another
  // account invalidates the session. After a login-type action, device enrollment is retried. A
  // shipping quote refusal is passed to accepted as data. A CSRF refusal bootstraps again and
  // checks the account. An authentication refusal invalidates the session. A 503
  // account_unavailable on an account action gives a warning, and other 4xx write refusals give an
  // error.
  if(post&&session.optJSONObject("tokens")==null){bootstrap();actionMessage("Demande non envoyée","Les informations nécessaires ne sont pas encore disponibles. Votre saisie est conservée.");return;}final int target=generation;final int accountTarget=session.optInt("account_id");final Map<String,String> copy=new HashMap<>(values);final String actionName=copy.get("action");final boolean mutating=post;final long ticket=mutating?requestGate.beginMutation():requestGate.beginRead();if(ticket==0)return;api.cancel();if(mutating){cancelPublicRead();homeWalletReadGeneration=-1;}if("bootstrap".equals(copy.get("action"))&&SESSION.equals(path))bootstrapTicket=ticket;if(mutating){JSONObject tokens=session.optJSONObject("tokens");copy.put("android_csrf",tokens==null?"":tokens.optString("android_csrf"));copy.put("expected_account_id",String.valueOf(accountTarget));}String cookie=CookieManager.getInstance().getCookie(SitePolicy.BASE.toString());busy=true;mutation=mutating;readFailed=false;pendingReadRecovery=false;progress.setVisibility(mutating?View.VISIBLE:View.GONE);if(mutating){lockInputs(root);for(AlertDialog dialog:new ArrayList<>(dialogs))lockDialog(dialog);member.forEachDialog(this::lockDialog);}apiWorker.execute(()->{if(destroyed||target!=generation||!requestGate.current(ticket))return;try{NativeApiClient.Response response=api.request(path,mutating,copy,cookie,upload);runOnUiThread(()->{if(destroyed||target!=generation||!requestGate.current(ticket))return;applyCookies(response.cookies,()->{if(destroyed||target!=generation||!requestGate.current(ticket))return;if(mutating&&"logout".equals(copy.get("action"))){clearLocalAccount(()->{if(destroyed||!requestGate.finish(ticket))return;busy=false;mutation=false;unlockInputs();progress.setVisibility(View.GONE);accepted.accept(response.data);});return;}if(!requestGate.finish(ticket))return;busy=false;mutation=false;readFailed=false;pendingReadRecovery=false;if(mutating){pageEdited=false;unlockInputs();}progress.setVisibility(View.GONE);mainHandler.post(this::drainDeviceRead);int account=response.data.optInt("account_id",accountTarget);if(accountTarget>0&&account>0&&account!=accountTarget){forgetDeviceSession();invalidateSession();return;}if(response.data.has("authenticated")&&response.data.has("tokens"))setSession(response.data);try{if(response.data.optJSONObject("profile")!=null)session.put("profile",response.data.getJSONObject("profile"));}catch(Exception ignored){}if(response.data.has("android_csrf"))try{JSONObject tokens=session.optJSONObject("tokens");if(tokens!=null)tokens.put("android_csrf",response.data.getString("android_csrf"));}catch(Exception ignored){}if(mutating)tabs.changed();if(mutating&&SESSION.equals(path)&&("change_password".equals(actionName)||"verify_email_otp".equals(actionName))){forgetDeviceSession();deviceEnrollmentAllowed=true;}if(mutating&&SESSION.equals(path)&&("login".equals(actionName)||"activate_verify".equals(actionName)||"verify_otp".equals(actionName)||"change_password".equals(actionName)||"verify_email_otp".equals(actionName))&&canReadMember()){deviceEnrollmentAllowed=true;deviceRecoveryAttempted=false;if("login".equals(actionName)||"activate_verify".equals(actionName)||"verify_otp".equals(actionName)){restoreDeviceSession(()->{});accepted.accept(response.data);}else if(restoreDeviceSession(()->accepted.accept(response.data)))return;else{accepted.accept(response.data);}}else accepted.accept(response.data);});});}catch(Exception error){runOnUiThread(()->{if(destroyed||target!=generation||!requestGate.finish(ticket))return;busy=false;mutation=false;unlockInputs();progress.setVisibility(View.GONE);mainHandler.post(this::drainDeviceRead);if(mutating&&"logout".equals(copy.get("action"))){clearLocalAccount(()->accepted.accept(new JSONObject()));return;}if(error instanceof NativeApiClient.Failure){NativeApiClient.Failure refused=(NativeApiClient.Failure)error;if("shipping_quote_required".equals(refused.code)&&refused.data!=null&&refused.data.optJSONObject("quote")!=null){try{refused.data.put("message",refused.getMessage());}catch(Exception ignored){}accepted.accept(refused.data);return;}if("csrf_invalid".equals(refused.code)||"invalid_csrf".equals(refused.code)){actionMessage("Vérification de votre demande","La demande a été refusée avant traitement. Vos informations sont conservées ; vérifiez le récapitulatif avant une nouvelle confirmation.",NativeUi.Feedback.WARNING);request(SESSION,false,params("action","bootstrap"),null,data->{if(accountTarget>0&&(!canReadMember()||session.optInt("account_id")!=accountTarget))invalidateSession();else if(accountTarget==0&&canReadMember())navigate("signedin");});return;}if("authentication_required".equals(refused.code)||"account_changed".equals(refused.code)){if("account_changed".equals(refused.code))forgetDeviceSession();invalidateSession();if(mutating)actionMessage("Vérifiez votre compte","Votre session a été actualisée. La demande n’est pas renvoyée automatiquement.");return;}if(mutating&&SESSION.equals(path)&&refused.status==503&&"account_unavailable".equals(refused.code)&&actionName!=null&&actionName.matches("login|activate_verify|activate_resend|forgot_request|forgot_resend|forgot_verify_otp|forgot_reset|register|verify_otp|resend_otp|cancel_registration")){warning(refused.getMessage()==null?"Le service de compte est momentanément indisponible.":refused.getMessage());return;}if(mutating&&refused.status>=400&&refused.status<500&&!"service_unavailable".equals(refused.code)){error(refused.getMessage()==null?"Cette demande n’a pas pu être validée.":refused.getMessage());return;}}
   // A failed read marks the page failed for recovery on reconnect. A failed home catalogue read
   // also lets the wallet continue. A write that got no reply is never retried; the user gets a
   // warning, which for money actions points them to their orders or wallet before they send
   // again.
   if(!mutating){readFailed=true;boolean deferredRecovery=pendingReadRecovery;pendingReadRecovery=false;if(failed!=null)failed.run();if(COMMERCE.equals(path)&&"catalogue".equals(copy.get("action"))&&route.equals("home"))afterHomeProducts(true);if(deferredRecovery)connectionReturned();}else{boolean financial=actionName!=null&&actionName.matches("recharge|retrait|cart_pay|buy_pay|guest_pay|guest_payment|partner_level");actionMessage("Confirmation indisponible",financial?"Nous n’avons pas reçu de confirmation. Consultez vos commandes ou votre portefeuille avant d’envoyer une nouvelle demande.":"Nous n’avons pas reçu de confirmation pour cette demande. Vérifiez son résultat avant de l’envoyer à nouveau.",NativeUi.Feedback.WARNING);}});}});}
   /**
    * lockInputs records a view's enabled state only the first time it is locked, so nested locks
    * restore the state it had before any lock. unlockInputs restores those states, makes locked
    * dialogs cancelable again and clears the busy mark on every tracked sheet.
    */
   private void lockInputs(View view){if(!lockedInputs.containsKey(view))lockedInputs.put(view,view.isEnabled());view.setEnabled(false);if(view instanceof ViewGroup){ViewGroup group=(ViewGroup)view;for(int i=0;i<group.getChildCount();i++)lockInputs(group.getChildAt(i));}} private void lockDialog(AlertDialog dialog){if(!dialog.isShowing()||dialog.getWindow()==null)return;lockInputs(dialog.getWindow().getDecorView());lockedDialogs.add(dialog);dialog.setCancelable(false);if(dialog instanceof NativeSheet)((NativeSheet)dialog).setBusy(true);} private void unlockInputs(){for(Map.Entry<View,Boolean> entry:lockedInputs.entrySet())entry.getKey().setEnabled(entry.getValue());lockedInputs.clear();for(AlertDialog dialog:lockedDialogs)dialog.setCancelable(true);lockedDialogs.clear();for(AlertDialog dialog:new ArrayList<>(dialogs))if(dialog instanceof NativeSheet)((NativeSheet)dialog).setBusy(false);if(member!=null)member.forEachDialog(dialog->{if(dialog instanceof NativeSheet)((NativeSheet)dialog).setBusy(false);});}
   /**
    * This maps each view to its enabled state before the lock. Identity keys are used so views
    * that compare as equal are still stored apart.
    */
   private final Map<View,Boolean> lockedInputs=new IdentityHashMap<>();
   /**
    * These are the dialogs made non-cancelable during the current write, made cancelable again by
    * unlockInputs.
    */
   private final Set<AlertDialog> lockedDialogs=new java.util.HashSet<>();
   /**
    * This runs on the worker and returns false when the credential could not be stored. A
    * remembered token must expire in the future and no more than 30 days plus 60 seconds ahead,
    * which is 2,592,060 seconds. A commit needs the stored credential's preferred token to equal
    * used. A mismatch between account and token is raised as a 409 account_changed, which
    * resumeDevice treats as a reason to clear the credential. The finally block removes the token
    * from the reply, so UI callbacks never see it.
    */
   private boolean persistDeviceReply(JSONObject data,String action,String used,long expectedEpoch,int expectedAccount)throws Exception{try{JSONObject device=data.optJSONObject("device");if(device==null)return true;String token=device.optString("token","");try{int account=data.optInt("account_id");long expiresAt=device.optLong("expires_at");NativeDeviceCredential current=deviceCredentials.current(),next;if("device_commit".equals(action)){if(current==null||current.account!=account||!current.preferred().equals(used))throw new NativeApiClient.Failure(409,"account_changed","Le compte a changé.");next=current.committed(used);}else if("device_remember".equals(action)){if(account!=expectedAccount)throw new NativeApiClient.Failure(409,"account_changed","Le compte a changé.");if(!NativeDeviceCredential.token(token)||account<=0||expiresAt<=System.currentTimeMillis()/1000L||expiresAt>System.currentTimeMillis()/1000L+30L*24L*60L*60L+60L)return false;next=new NativeDeviceCredential(account,expiresAt,token,null);}else if("device_resume".equals(action)){if(current==null||current.account!=account)throw new NativeApiClient.Failure(409,"account_changed","Le compte a changé.");try{next=current.stage(used,token,expiresAt,account);}catch(IllegalArgumentException invalid){throw new NativeApiClient.Failure(409,"account_changed","Le compte a changé.");}}else return true;try{return deviceCredentials.save(next,expectedEpoch);}catch(Exception storage){return false;}}finally{device.remove("token");}}catch(Throwable cause){throw rethrowUnchecked(cause);}}
   /**
    * This is the failure callback for device calls. It is always invoked on the UI thread.
    */
   private interface DeviceFailure{void failed(Exception error);}
   /**
    * Besides clearing the stored credential, this resets every device flag, so the remember
    * attempt and the recovery attempt become possible again.
    */
   private void forgetDeviceSession(){deviceFlow.cancel();deviceApi.cancel();if(deviceCredentials!=null)deviceCredentials.clear();deviceFlowBusy=false;deviceRecoveryAttempted=false;deviceRememberAttempted=0;deviceStorageFailed=false;deviceEnrollmentAllowed=false;}
   /**
    * Token, cookie, account and CSRF are captured before the local account is cleared, which
    * happens at once without waiting for the server. If a positive account and a 64-hex CSRF are
    * present, a logout is sent with the device token, and success ends the job. On failure, or
    * without those values, a token that exists is revoked: a fresh bootstrap must report signed
    * out with the device capability, and only plain name=value cookies from it are forwarded.
    * Every error is ignored.
    */
   private void logoutDevice(NativeReply accepted){if(requestGate.mutationInProgress()||destroyed)return;NativeDeviceCredential current=deviceCredentials.current();String used=current==null?null:current.preferred();String cookie=CookieManager.getInstance().getCookie(SitePolicy.BASE.toString());int account=session.optInt("account_id");String csrf=session.optJSONObject("tokens")==null?"":session.optJSONObject("tokens").optString("android_csrf");generation++;requestGate.invalidateReads();api.cancel();cancelPublicRead();homeWalletReadGeneration=-1;busy=false;mutation=false;unlockInputs();clearLocalAccount(()->accepted.accept(new JSONObject()));apiWorker.execute(()->{NativeApiClient logoutClient=new NativeApiClient();try{if(account>0&&csrf.matches("[a-f0-9]{64}")){Map<String,String> logout=params("action","logout","android_csrf",csrf,"expected_account_id",String.valueOf(account));if(used!=null)logout.put("device_token",used);logoutClient.request(SESSION,true,logout,cookie,null);return;}}catch(Exception ignored){}if(used==null)return;try{NativeApiClient.Response bootstrap=logoutClient.request(SESSION,false,params("action","bootstrap"),null,null);JSONObject tokens=bootstrap.data.optJSONObject("tokens");if(!bootstrap.data.optBoolean("authenticated")&&tokens!=null&&bootstrap.data.optBoolean("device_session_capability")){StringBuilder cookies=new StringBuilder();for(String header:bootstrap.cookies){String pair=header.split(";",2)[0];if(pair.matches("[A-Za-z0-9_-]+=[A-Za-z0-9,-]+")){if(cookies.length()>0)cookies.append("; ");cookies.append(pair);}}logoutClient.request(SESSION,true,params("action","device_revoke","android_csrf",tokens.optString("android_csrf"),"expected_account_id","0","device_token",used),cookies.toString(),null);}}catch(Exception ignored){}});}
   /**
    * localLogout stays true until every cookie has been removed and flushed. Meanwhile requests,
    * bootstrap and image retries do nothing, and done runs only after that point.
    */
   private void clearLocalAccount(Runnable done){forgetDeviceSession();localLogout=true;cancelPublicRead();homeWalletReadGeneration=-1;tabs.scope(-1);landing.clearAccountState();clearImageJobs();images.purge();clearProductPhotoSources();dismissDialogs();session=new JSONObject();sessionConfirmed=false;deferredRead=null;pageEdited=false;readFailed=false;route="account";pendingRoute="home";destination.clear();landing.account();WebStorage.getInstance().deleteAllData();CookieManager.getInstance().removeAllCookies(removed->{CookieManager.getInstance().flush();localLogout=false;if(!destroyed)done.run();});}
 /**
  * The current route is drawn again with no session, and then a bootstrap runs. If navigate has
  * already started a bootstrap, the ticket check in bootstrap merges the two calls.
  */
 private void invalidateSession(){deviceFlowBusy=false;deviceRecoveryAttempted=false;homeWalletReadGeneration=-1;tabs.scope(-1);landing.clearAccountState();clearImageJobs();images.purge();clearProductPhotoSources();session=new JSONObject();sessionConfirmed=false;dismissDialogs();navigate(route);bootstrap();}
 /**
  * The two-argument form shows an informational dialog. Dialogs shown through dialog() are tracked
  * and block automatic reloads while open.
  */
 private void actionMessage(String title,String text){actionMessage(title,text,NativeUi.Feedback.INFO);} private void actionMessage(String title,String text,NativeUi.Feedback feedback){dialog(NativeUi.feedbackDialog(this,title,text,feedback));}
 /**
  * complete runs once, after the last cookie callback, preceded by a single flush; with 3 cookies
  * it runs on the third callback. An empty list runs complete at once.
  */
 private void applyCookies(List<String> cookies,Runnable complete){if(cookies.isEmpty()){complete.run();return;}AtomicInteger remaining=new AtomicInteger(cookies.size());for(String cookie:cookies)CookieManager.getInstance().setCookie(SitePolicy.BASE.toString(),cookie,saved->{if(remaining.decrementAndGet()==0){CookieManager.getInstance().flush();complete.run();}});}
 /**
  * Feedback goes to the open form first. Only when the form does not take it does it become a
  * dialog, or a short notice for successes.
  */
 @Override public void message(String text){Toast.makeText(this,text,Toast.LENGTH_LONG).show();} @Override public void error(String text){if(!member.showFormFeedback(text,NativeUi.Feedback.ERROR))actionMessage("Votre demande",text,NativeUi.Feedback.ERROR);} @Override public void warning(String text){if(!member.showFormFeedback(text,NativeUi.Feedback.WARNING))actionMessage("Votre demande",text,NativeUi.Feedback.WARNING);} @Override public void success(String text){if(!member.showFormFeedback(text,NativeUi.Feedback.SUCCESS))message(text);}
 /**
  * When a dialog closes, work that waited for it resumes: a bootstrap or the home wallet load, but
  * only in the same generation and with nothing else blocking. dismissDialogs works on a copy
  * because each dismiss removes the dialog from the list.
  */
 void dialog(AlertDialog dialog){int target=generation;dialogs.add(dialog);dialog.setOnDismissListener(value->{dialogs.remove(dialog);root.post(()->{if(destroyed||target!=generation||busy||pageEdited||hasDialogs()||requestGate.mutationInProgress())return;if(!sessionConfirmed)bootstrap();else if(route.equals("home"))afterHomeProducts(homeProductsFailed);});});dialog.show();} private void dismissDialogs(){if(member!=null)member.closeDialog();for(AlertDialog dialog:new ArrayList<>(dialogs))dialog.dismiss();dialogs.clear();}
 /**
  * Links the app can handle open inside the app. tel opens the dialer, mailto and sms use SENDTO,
  * and other allowed links use VIEW. A link the policy rejects only shows a notice.
  */
 @Override public void external(String url){if(SitePolicy.appLink(url)!=null){openNativeLink(url);return;}if(!SitePolicy.externalNavigation(url)){message("Lien externe refusé.");return;}try{Uri uri=Uri.parse(url);String scheme=uri.getScheme();startActivity(new Intent("tel".equals(scheme)?Intent.ACTION_DIAL:"mailto".equals(scheme)||"sms".equals(scheme)?Intent.ACTION_SENDTO:Intent.ACTION_VIEW,uri));}catch(ActivityNotFoundException unavailable){message("Aucune application disponible.");}}
 /**
  * Thumbnails load at 512px. A detail image uses the hint, or the longer screen side, limited to
  * at least 512 and at most 512, 1024 or 2048 for heaps up to 96 MiB, up to 192 MiB, or larger; a
  * 1080x2400 screen with a 256 MiB heap gets 2048. bindImage releases the view's old job and tags
  * the view with the path. It shows a placeholder unless a visible bitmap is to be kept, and shows
  * nothing for profile pictures. Before the first frame it only queues. An attach listener starts
  * the load, and detaching removes it from the queue.
  */
 @Override public void image(ImageView view,String path){JSONObject hashes=session.optJSONObject("brand_hashes");image(view,path,hashes==null?"":hashes.optString(path));} @Override public void image(ImageView view,String path,String sha256){bindImage(view,path,sha256,512,false,false);} void imageDetail(ImageView view,String path,String sha256){imageDetail(view,path,sha256,0);} void imageDetail(ImageView view,String path,String sha256,int hintedPx){imageDetail(view,path,sha256,hintedPx,true);} void imageDetail(ImageView view,String path,String sha256,int hintedPx,boolean selected){DisplayMetrics metrics=getResources().getDisplayMetrics();int requested=hintedPx>0?hintedPx:Math.max(metrics.widthPixels,metrics.heightPixels);long heap=Runtime.getRuntime().maxMemory();int memoryLimit=heap<=96L*1024*1024?512:heap<=192L*1024*1024?1024:2048;bindImage(view,path,sha256,Math.max(512,Math.min(memoryLimit,requested)),true,true);prioritizeImage(view,selected);} void prioritizeImage(ImageView view,boolean selected){PendingImage pending=imageJobs.get(view);if(pending==null||!pending.detail||pending.selected==selected)return;pending.selected=selected;if(selected&&pending.task!=null)detailPhotos.promote(pending.task);if(selected&&pending.waiting&&!pending.running&&currentImage(pending))startImage(pending);} boolean resumeImage(ImageView view,boolean selected,boolean retry){PendingImage pending=imageJobs.get(view);if(pending==null||!currentImage(pending))return false;prioritizeImage(view,selected);if(retry&&!pending.running&&pending.attached&&view.isAttachedToWindow()&&currentImage(pending))startImage(pending);return true;} private void bindImage(ImageView view,String path,String sha256,int targetPx,boolean preserveVisible,boolean detail){PendingImage old=imageJobs.remove(view);if(old!=null)releaseImage(old);view.animate().cancel();NativeImageOpacity.restore(view);view.setTag(path);if(!preserveVisible||!(view.getDrawable() instanceof BitmapDrawable))view.setImageDrawable(view.getContentDescription()!=null&&view.getContentDescription().toString().contains("profil")?null:NativeUi.imagePlaceholder(this));if(path==null||!SitePolicy.imagePath(path))return;if(initialFrame){int target=generation;initialImages.add(()->{if(!destroyed&&target==generation)bindImage(view,path,sha256,targetPx,preserveVisible,detail);});return;}PendingImage pending=new PendingImage(view,path,sha256==null?"":sha256,generation,images.token(),targetPx,detail);imageJobs.put(view,pending);NativeImageTrace.record("scheduled");pending.listener=new View.OnAttachStateChangeListener(){@Override public void onViewAttachedToWindow(View attached){pending.attached=true;if(currentImage(pending))startImage(pending);}@Override public void onViewDetachedFromWindow(View detached){pending.attached=false;removeQueuedImage(pending);NativeImageTrace.record("detached");}};view.addOnAttachStateChangeListener(pending.listener);view.post(()->{if(currentImage(pending))startImage(pending);});}
 /**
  * A job is current only if it was not cancelled, the generation and cache token are unchanged,
  * the view still exists and maps to this job, and the view's tag still equals the path.
  */
 private boolean currentImage(PendingImage pending){ImageView view=pending.view.get();return !destroyed&&!pending.cancelled&&pending.generation==generation&&pending.cacheToken==images.token()&&view!=null&&imageJobs.get(view)==pending&&pending.path.equals(view.getTag());}
 /**
  * A bundled asset is used only when its source hash equals the requested version. A job found
  * stale on the worker is restarted if it becomes current and attached again. A null result is
  * retried only when the network epoch has moved on since the attempt began. A detail job refused
  * by its queue is marked waiting for startWaitingDetails.
  */
 private void startImage(PendingImage pending){if(!currentImage(pending)||pending.running)return;ImageView view=pending.view.get();if(view==null||!view.isAttachedToWindow())return;pending.running=true;pending.waiting=false;pending.attemptEpoch=imageNetworkEpoch;NativeImageTrace.record("started");String cookie=CookieManager.getInstance().getCookie(SitePolicy.BASE.toString());JSONObject bundled=bundledBrand.get(pending.path);String asset=bundled!=null&&bundled.optString("source_sha256").equals(pending.version)?bundled.optString("asset_path"):null;Runnable work=()->{Bitmap decoded=null;if(pending.cancelled||!pending.attached||destroyed||pending.generation!=generation||pending.cacheToken!=images.token()){runOnUiThread(()->{pending.running=false;if(currentImage(pending)&&pending.attached)startImage(pending);startWaitingDetails();});return;}try{if(asset!=null){try(InputStream in=getAssets().open(asset)){decoded=BitmapFactory.decodeStream(in);}}else decoded=images.load(pending.path,true,cookie,pending.cacheToken,pending.version,pending.targetPx);}catch(Exception error){if(!pending.cancelled&&!destroyed&&pending.generation==generation&&pending.cacheToken==images.token())NativeImageTrace.failure(error);else NativeImageTrace.record("cancelled");}Bitmap result=decoded;runOnUiThread(()->{pending.running=false;if(currentImage(pending)){ImageView target=pending.view.get();if(target!=null&&pending.attached){if(result!=null){imageJobs.remove(target);releaseImage(pending);target.setImageBitmap(result);NativeImageTrace.record("displayed");NativeUi.imageReady(target);}else if(pending.attemptEpoch<imageNetworkEpoch&&target.isAttachedToWindow())startImage(pending);}}startWaitingDetails();});};pending.task=work;try{if(pending.detail)detailPhotos.execute(work,pending.selected);else photos.execute(work);}catch(RejectedExecutionException rejected){pending.running=false;pending.waiting=pending.detail&&!destroyed;}}
 /**
  * The task is cleared only when it was really removed from its queue. A task already running
  * keeps its running flag and clears it itself when it finishes.
  */
 private void removeQueuedImage(PendingImage pending){if(pending.task==null)return;boolean removed=pending.detail?detailPhotos.remove(pending.task):photos instanceof ThreadPoolExecutor&&((ThreadPoolExecutor)photos).remove(pending.task);if(removed){pending.running=false;pending.task=null;}}
 /**
  * Waiting selected detail images start before unselected ones. The list is copied because
  * startImage can change imageJobs.
  */
 private void startWaitingDetails(){if(destroyed||initialFrame||localLogout)return;List<PendingImage> waiting=new ArrayList<>(imageJobs.values());for(boolean selected:new boolean[]{true,false})for(PendingImage pending:waiting)if(pending.detail&&pending.selected==selected&&pending.waiting&&!pending.running&&currentImage(pending))startImage(pending);}
 /**
  * Raising imageNetworkEpoch lets attempts already running retry after a failure. Stale jobs are
  * dropped and released, and idle attached jobs start again.
  */
 private void retryImages(){if(initialFrame||destroyed||localLogout)return;imageNetworkEpoch++;if(commerce!=null)commerce.retryPhotoSources();for(PendingImage pending:new ArrayList<>(imageJobs.values())){ImageView view=pending.view.get();if(!currentImage(pending)||view==null){if(view!=null)imageJobs.remove(view);releaseImage(pending);continue;}if(view.isAttachedToWindow()&&!pending.running)startImage(pending);}}
 /**
  * Both queues are emptied as well, so tasks that have not started yet never run for the old
  * screen.
  */
 private void clearImageJobs(){for(PendingImage pending:new ArrayList<>(imageJobs.values()))releaseImage(pending);imageJobs.clear();if(photos instanceof ThreadPoolExecutor)((ThreadPoolExecutor)photos).getQueue().clear();detailPhotos.clear();}
 /**
  * Marking the job cancelled makes a worker that is already running drop its result. The attach
  * listener is removed so the view stops restarting the job.
  */
 private void releaseImage(PendingImage pending){pending.cancelled=true;removeQueuedImage(pending);ImageView view=pending.view.get();if(view!=null&&pending.listener!=null)view.removeOnAttachStateChangeListener(pending.listener);}
 /**
  * The pending upload records the generation and the account. onActivityResult ignores the picked
  * file if either has changed by then. Only one upload can wait for the picker at a time, and a
  * new call replaces the older one.
  */
 @Override public void upload(String path,Map<String,String> values,String field,String[] mimes,NativeReply reply){if(requestGate.mutationInProgress())return;PendingUpload value=new PendingUpload();value.endpoint=path;value.params=new HashMap<>(values);value.field=field;value.types=mimes.clone();value.reply=reply;value.generation=generation;value.account=session.optInt("account_id");pendingUpload=value;Intent intent=new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("*/*");intent.putExtra(Intent.EXTRA_MIME_TYPES,mimes);intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);try{startActivityForResult(intent,PICK_UPLOAD);}catch(ActivityNotFoundException unavailable){pendingUpload=null;message("Sélecteur de documents indisponible.");}}
 /**
  * The picker's result is used only if it is a content URI whose type is allowed, and it is read
  * up to 12 MiB. For images, each side must be at most 20000px, and the sample size doubles until
  * both sides are at most 1600; 4000x3000 gives a size of 4 and 1000x750. JPEG orientation is
  * applied on API 24 and later, and the image is flattened onto white. Quality steps down by 8
  * from 88 to 40 until the output fits 290,000 bytes for photo_profil, or 1,800,000 otherwise. A
  * PDF must start with %PDF- and be at most 1,800,000 bytes. The send asks for confirmation and
  * checks the account again.
  */
 @Override protected void onActivityResult(int requestCode,int resultCode,Intent data){super.onActivityResult(requestCode,resultCode,data);if(requestCode!=PICK_UPLOAD)return;PendingUpload pending=pendingUpload;pendingUpload=null;if(resultCode!=RESULT_OK||data==null||pending==null||pending.generation!=generation||pending.account!=session.optInt("account_id"))return;Uri selected=data.getData();if(selected==null||!"content".equals(selected.getScheme()))return;photos.execute(()->{try{String mime=getContentResolver().getType(selected);if(mime==null||!Arrays.asList(pending.types).contains(mime))throw new IOException("Format de document refusé.");byte[] original;try(InputStream in=getContentResolver().openInputStream(selected)){if(in==null)throw new IOException("Document illisible.");original=NativeHttp.readBounded(in,12*1024*1024);}byte[] bytes=original;String name="document.pdf";if(mime.startsWith("image/")){BitmapFactory.Options decoded=new BitmapFactory.Options();decoded.inJustDecodeBounds=true;BitmapFactory.decodeByteArray(original,0,original.length,decoded);if(decoded.outWidth<=0||decoded.outHeight<=0||decoded.outWidth>20_000||decoded.outHeight>20_000)throw new IOException("Image invalide.");BitmapFactory.Options sample=new BitmapFactory.Options();sample.inSampleSize=1;while(decoded.outWidth/sample.inSampleSize>1600||decoded.outHeight/sample.inSampleSize>1600)sample.inSampleSize*=2;Bitmap bitmap=BitmapFactory.decodeByteArray(original,0,original.length,sample);if(bitmap==null)throw new IOException("Image illisible.");if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.N&&"image/jpeg".equals(mime)){int orientation=new ExifInterface(new ByteArrayInputStream(original)).getAttributeInt(ExifInterface.TAG_ORIENTATION,ExifInterface.ORIENTATION_NORMAL);Matrix matrix=new Matrix();switch(orientation){case ExifInterface.ORIENTATION_ROTATE_90:matrix.setRotate(90);break;case ExifInterface.ORIENTATION_ROTATE_180:matrix.setRotate(180);break;case ExifInterface.ORIENTATION_ROTATE_270:matrix.setRotate(-90);break;case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:matrix.setScale(-1,1);break;case ExifInterface.ORIENTATION_FLIP_VERTICAL:matrix.setScale(1,-1);break;case ExifInterface.ORIENTATION_TRANSPOSE:matrix.setRotate(90);matrix.postScale(-1,1);break;case ExifInterface.ORIENTATION_TRANSVERSE:matrix.setRotate(-90);matrix.postScale(-1,1);break;default:break;}if(!matrix.isIdentity()){Bitmap rotated=Bitmap.createBitmap(bitmap,0,0,bitmap.getWidth(),bitmap.getHeight(),matrix,true);if(rotated!=bitmap)bitmap.recycle();bitmap=rotated;}}Bitmap opaque=Bitmap.createBitmap(bitmap.getWidth(),bitmap.getHeight(),Bitmap.Config.ARGB_8888);Canvas canvas=new Canvas(opaque);canvas.drawColor(Color.WHITE);canvas.drawBitmap(bitmap,0,0,null);bitmap.recycle();int limit="photo_profil".equals(pending.field)?290_000:1_800_000;int quality=88;ByteArrayOutputStream output;do{output=new ByteArrayOutputStream();opaque.compress(Bitmap.CompressFormat.JPEG,quality,output);quality-=8;}while(output.size()>limit&&quality>=40);opaque.recycle();if(output.size()>limit)throw new IOException("Image trop volumineuse. Choisissez une image plus petite.");bytes=output.toByteArray();mime="image/jpeg";name="photo.jpg";}else if(!mime.equals("application/pdf")||original.length<5||original[0]!='%'||original[1]!='P'||original[2]!='D'||original[3]!='F'||original[4]!='-'||original.length>1_800_000)throw new IOException("PDF invalide ou trop volumineux.");NativeApiClient.Upload payload=new NativeApiClient.Upload(pending.field,mime,name,bytes);runOnUiThread(()->{if(destroyed||pending.generation!=generation||pending.account!=session.optInt("account_id"))return;dialog(new AlertDialog.Builder(this).setTitle("Envoyer ce document ?").setMessage("Le document sélectionné sera envoyé avec votre demande.").setNegativeButton("Annuler",null).setPositiveButton("Envoyer",(dialog,which)->{if(pending.account==session.optInt("account_id"))request(pending.endpoint,true,pending.params,payload,pending.reply);}).create());});}catch(Exception error){runOnUiThread(()->{if(!destroyed&&pending.generation==generation)message(error.getMessage()==null?"Document indisponible.":error.getMessage());});}
 });}
 /**
  * This returns false when the URL is not an app link or a mutation is running, so the caller can
  * handle the link itself.
  */
 protected boolean openNativeLink(String url){if(SitePolicy.appLink(url)==null||requestGate.mutationInProgress())return false;readLink(url);String next=pendingRoute;pendingRoute="home";navigate(next);return true;}
 /**
  * Only the listed query keys are kept, each up to 2048 characters, and the English category and
  * sort keys are copied onto their French names. The path decides the route, and panier.php uses
  * its fragment to choose between cart and orders. linkDestination makes the next navigate discard
  * any stored page for that route.
  */
 private void readLink(String url){if(SitePolicy.appLink(url)==null)return;linkDestination=true;Uri uri=Uri.parse(url);destination=new HashMap<>();for(String key:new String[]{"parrain","produit_id","boutique","suivi","q","categorie","tri","category","sort","version","section","filter"}){String value=uri.getQueryParameter(key);if(value!=null&&value.length()<=2048)destination.put(key,value);}if(destination.containsKey("category"))destination.put("categorie",destination.get("category"));if(destination.containsKey("sort"))destination.put("tri",destination.get("sort"));String target;switch(SitePolicy.relativePath(url)){case "inscription":case "inscription.php":target="register";break;case "connexion_compte.php":target="login";break;case "mot_de_passe_oublie.php":case "reinitialiser_mot_de_passe.php":target="forgot";break;case "parametres.php":target="settings";break;case "panier.php":target="mon-panier".equals(uri.getFragment())?"cart":"orders";break;case "confidentialite.php":target="privacy";break;case "partenaire_boutique.php":case "boutique-partenaire":target=destination.containsKey("suivi")?"guesttracking":"guestshop";break;case "boutique.php":target="shop";break;case "academie.php":target="partner";break;default:target="home";break;}pendingRoute=target;}
 /**
  * Unknown or missing filter values map to "all".
  */
 private static String orderFilter(String value){return "en_cours".equals(value)||"expediee".equals(value)||"annulee".equals(value)?value:"all";}
 /**
  * This is a stored tab page. destination is copied so later edits to the live map do not change
  * it. images is kept as given, so releaseRetainedPhotos can add bindings to it.
  */
 private static final class TabPage{final View view;final Map<String,String> destination;final Runnable refresh;final boolean edited,readPending,failed;final List<ImageBinding> images;TabPage(View view,Map<String,String> destination,Runnable refresh,boolean edited,boolean readPending,boolean failed,List<ImageBinding> images){this.view=view;this.destination=new HashMap<>(destination);this.refresh=refresh;this.edited=edited;this.readPending=readPending;this.failed=failed;this.images=images;}}
 /**
  * This is passed across a configuration change. interruptedSend becomes true if a write was in
  * progress, and the next instance then asks the user to check their last send.
  */
 private static final class NavigationState{final String route,pending;final Map<String,String> destination;final boolean interruptedSend;NavigationState(String route,String pending,Map<String,String> destination,boolean interruptedSend){this.route=route;this.pending=pending;this.destination=new HashMap<>(destination);this.interruptedSend=interruptedSend;}}
 /**
  * accept can be called twice for one request: first with cached sources and refreshed=false, then
  * with fresh ones and refreshed=true. By default, unavailable does nothing.
  */
 interface PhotoSourcesReply{void accept(Map<String,NativePhotoSourcesCache.Source> sources,boolean refreshed);default void unavailable(){}}
 /**
  * The three-argument form matches a default thumbnail binding: 512px and not detail.
  */
 private static final class ImageBinding{final ImageView view;final String path,version;final int targetPx;final boolean detail;ImageBinding(ImageView view,String path,String version){this(view,path,version,512,false);}ImageBinding(ImageView view,String path,String version,int targetPx,boolean detail){this.view=view;this.path=path;this.version=version;this.targetPx=targetPx;this.detail=detail;}}
 /**
  * cancelled and attached are volatile because the loader thread reads them. The view is held
  * weakly so a queued job does not keep a discarded view in memory.
  */
 private static final class PendingImage{final WeakReference<ImageView> view;final String path,version;final int generation,cacheToken,targetPx;final boolean detail;boolean selected;int attemptEpoch;volatile boolean cancelled,attached;boolean running,waiting;Runnable task;View.OnAttachStateChangeListener listener;PendingImage(ImageView view,String path,String version,int generation,int cacheToken,int targetPx,boolean detail){this.view=new WeakReference<>(view);this.path=path;this.version=version;this.generation=generation;this.cacheToken=cacheToken;this.targetPx=targetPx;this.detail=detail;attached=view.isAttachedToWindow();}}
 /**
  * This holds what is needed to send the picked document once the picker returns.
  */
 private static final class PendingUpload{String endpoint;Map<String,String> params;String field,types[];NativeReply reply;int generation,account;}
 /**
  * Back first closes the newest dialog, then the member dialog, then leaves home or goes to home.
  * The network callback calls connectionReturned only on validated capability. connectionReturned
  * retries images first, waits while a read is busy, and reloads only after a failed read.
  * onDestroy sets destroyed and raises generation before cancelling clients and shutting down
  * executors, so callbacks that are still queued drop their results.
  */
 @Override public Object onRetainNonConfigurationInstance(){return new NavigationState(route,pendingRoute,destination,requestGate.mutationInProgress()||interruptedSendNotice);}@Override protected void onSaveInstanceState(Bundle outState){outState.putBoolean("native_submission_uncertain",requestGate.mutationInProgress()||interruptedSendNotice);super.onSaveInstanceState(outState);} boolean operationInProgress(){return requestGate.mutationInProgress();} private void goBack(){if(requestGate.mutationInProgress())return;if(!dialogs.isEmpty())dialogs.get(dialogs.size()-1).dismiss();else if(member.hasOpenDialog())member.closeDialog();else if(route.equals("home"))finish();else navigate("home");} @Override protected void onStart(){super.onStart();connectivity=(ConnectivityManager)getSystemService(CONNECTIVITY_SERVICE);if(connectivity==null)return;networkCallback=new ConnectivityManager.NetworkCallback(){@Override public void onCapabilitiesChanged(Network network,NetworkCapabilities capabilities){if(capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED))connectionReturned();}};try{if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.N)connectivity.registerDefaultNetworkCallback(networkCallback);else connectivity.registerNetworkCallback(new NetworkRequest.Builder().addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET).build(),networkCallback);}catch(RuntimeException registrationFailure){networkCallback=null;}} @Override protected void onResume(){super.onResume();resumed=true;if(readFailed||publicReadFailed)connectionReturned();else retryImages();} @Override protected void onStop(){resumed=false;if(connectivity!=null&&networkCallback!=null)try{connectivity.unregisterNetworkCallback(networkCallback);}catch(RuntimeException ignored){}networkCallback=null;super.onStop();} @Override public void onTrimMemory(int level){super.onTrimMemory(level);if(level>=TRIM_MEMORY_RUNNING_LOW){trimRetainedPhotos(true);commerce.trimPhotoMemory();}} @Override public void onLowMemory(){super.onLowMemory();trimRetainedPhotos(true);commerce.trimPhotoMemory();} private void connectionReturned(){mainHandler.post(()->{if(!destroyed&&resumed&&!localLogout){retryImages();member.retryNetworkRead();}if(destroyed||!resumed||localLogout||pageEdited||hasDialogs()||requestGate.mutationInProgress())return;if(busy||publicBusy()){pendingReadRecovery=true;return;}if(!readFailed&&!publicReadFailed)return;readFailed=false;publicReadFailed=false;if(!sessionConfirmed)bootstrap();else refreshPageData();});} @Override public void onBackPressed(){goBack();} @Override protected void onDestroy(){destroyed=true;generation++;deviceFlow.cancel();deviceApi.cancel();photoMetadataApi.cancel();photoSourcesPending.clear();photoMetadataWorker.shutdownNow();tabs.clear();landing.clearAccountState();clearImageJobs();mainHandler.removeCallbacksAndMessages(null);pendingUpload=null;api.cancel();publicApi.cancel();publicGate.invalidateReads();publicWorker.shutdownNow();images.cancelDownloads();apiWorker.shutdownNow();photos.shutdownNow();detailPhotos.shutdownNow();dismissDialogs();lockedInputs.clear();lockedDialogs.clear();CookieManager.getInstance().flush();super.onDestroy();}
 /**
  * Type erasure lets the unchecked cast to T pass a checked exception through without wrapping it.
  * persistDeviceReply uses this to raise its own Failure and any storage error unchanged.
  */
 private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable cause)throws T{throw(T)cause;}
}
