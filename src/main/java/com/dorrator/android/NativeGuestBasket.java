/*
 * Keeps a guest cart of product snapshots in memory and mirrors it as one JSON document in private
 * shared preferences. The constructor loads that document and checks it strictly, wiping the store
 * on any mismatch. add, setQuantity, remove and clear each build a copy of the lines, and replace
 * commits the copy to memory only after persist has written it under a fresh token. snapshot turns
 * product JSON into a fixed ten-field shape, leniently for new products and strictly for stored
 * ones, using the bounds in NativeGuestBasketRules. The public methods synchronise on the
 * instance, which guards the map, the token and the persisted flag.
 */
package com.dorrator.android;

import android.content.Context;
import android.content.SharedPreferences;

import java.security.SecureRandom;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Stores an anonymous cart shown by the native shell.
 */
final class NativeGuestBasket {
	static final String STORE="uplink_native_guest_basket_v1";
	static final String KEY="public_selection";
	/**
	 * The exact field set a stored product must carry; a stored snapshot whose key count differs
	 * from these ten is rejected.
	 */
	private static final String[] PRODUCT_KEYS={"id","title","summary","description","category","price","stock","image","gallery","shipping"};
	private static final SecureRandom RANDOM=new SecureRandom();
	private final SharedPreferences preferences;
	/**
	 * Lines are keyed by product id in insertion order, so entries() and subtotal() list products
	 * in the order they were first added, and updating an existing id keeps its position.
	 */
	private final LinkedHashMap<Integer,Entry> lines=new LinkedHashMap<>();
	private String importToken;
	/**
	 * False while the current token has never been written together with the lines, as after a
	 * fresh start or a wiped store; importToken() then writes it before handing it out.
	 */
	private boolean tokenPersisted;

	NativeGuestBasket(Context context){
		this(context.getApplicationContext().getSharedPreferences(STORE,Context.MODE_PRIVATE));
	}

	NativeGuestBasket(SharedPreferences preferences){
		this.preferences=preferences;
		// A fresh token is set first, so the object holds a valid token even when storage is empty
		// or the load below fails.
		importToken=newToken();
		try{
			String stored=preferences.getString(KEY,null);
			if(stored==null)return;
			// The size limit is checked before parsing, so an oversized value is never tokenised.
			if(!NativeGuestBasketRules.snapshotAllowed(stored))throw new JSONException("Oversize basket");
			JSONTokener tokener=new JSONTokener(stored);
			Object parsed=tokener.nextValue();
			// Requiring nextClean() to return 0 rejects any text after the object, such as a
			// second concatenated document.
			if(!(parsed instanceof JSONObject)||tokener.nextClean()!=0)throw new JSONException("Basket JSON");
			JSONObject root=(JSONObject)parsed;
			allowedKeys(root,new String[]{"schema_version","import_token","entries"});
			// The key check plus a length of 3 means exactly these three keys; the version must be
			// the JSON integer 1, not "1" or 1.0.
			if(root.length()!=3||!(root.get("schema_version") instanceof Integer)||integer(root.get("schema_version"),1,1)!=1)throw new JSONException("Basket version");
			Object token=root.get("import_token");
			if(!(token instanceof String)||!NativeGuestBasketRules.importToken((String)token))throw new JSONException("Import revision");
			JSONArray entries=root.getJSONArray("entries");
			if(entries.length()>NativeGuestBasketRules.MAX_LINES)throw new JSONException("Basket lines");
			for(int index=0;index<entries.length();index++){
				JSONObject entry=entries.getJSONObject(index);
				allowedKeys(entry,new String[]{"product","quantity"});
				// The quantity must be a JSON integer, because integer() alone would also accept a
				// numeric string.
				if(entry.length()!=2||!(entry.get("quantity") instanceof Integer))throw new JSONException("Basket quantity type");
				JSONObject product=snapshot(entry.getJSONObject("product"),true);
				int quantity=integer(entry.get("quantity"),1,NativeGuestBasketRules.MAX_QUANTITY);
				int id=product.getInt("id");
				// Duplicate ids would silently merge in the map, so the whole snapshot is rejected
				// instead.
				if(lines.containsKey(id))throw new JSONException("Duplicate product");
				lines.put(id,new Entry(product,quantity));
			}
			// The stored token is adopted only after every entry has passed, so a partial load
			// never keeps it.
			importToken=(String)token;
			tokenPersisted=true;
		}catch(JSONException|RuntimeException ignored){
			lines.clear();
			importToken=newToken();
			tokenPersisted=false;
			preferences.edit().clear().apply();
		}
	}

	synchronized boolean add(JSONObject product,int quantity){
		if(product==null||!NativeGuestBasketRules.quantity(quantity))return false;
		try{
			// New products go through the lenient snapshot: overlong text is truncated and
			// unusable image paths become empty. Wrong types still throw, which makes add return
			// false.
			JSONObject safe=snapshot(product,false);
			int id=safe.getInt("id");
			Entry existing=lines.get(id);
			// This is checked before combining quantities: with 100 lines a new id is refused, but
			// adding to an existing id is allowed.
			if(!NativeGuestBasketRules.lineAllowed(lines.size(),existing!=null))return false;
			// The amount is added to any existing quantity; e.g. 999998 plus 5 exceeds 999999,
			// gives -1 and the add fails. The new snapshot replaces the stored product data.
			int total=NativeGuestBasketRules.combinedQuantity(existing==null?0:existing.quantity,quantity);
			if(total<1)return false;
			// Changes go to a copy, so a failed persist leaves the visible cart unchanged.
			LinkedHashMap<Integer,Entry> next=new LinkedHashMap<>(lines);
			next.put(id,new Entry(safe,total));
			return replace(next);
		}catch(JSONException|RuntimeException e){
			return false;
		}
	}

	synchronized boolean setQuantity(int id,int quantity){
		Entry current=lines.get(id);
		if(current==null||!NativeGuestBasketRules.quantity(quantity))return false;
		// No write happens, so the token stays the same when nothing changes.
		if(current.quantity==quantity)return true;
		LinkedHashMap<Integer,Entry> next=new LinkedHashMap<>(lines);
		next.put(id,new Entry(current.product,quantity));
		return replace(next);
	}

	synchronized boolean remove(int id){
		if(!lines.containsKey(id))return false;
		LinkedHashMap<Integer,Entry> next=new LinkedHashMap<>(lines);
		next.remove(id);
		return replace(next);
	}

	synchronized void clear(){
		// Clearing also persists an empty snapshot under a new token; the boolean result is
		// ignored.
		replace(new LinkedHashMap<>());
	}

	/** Stable per persisted basket revision; changes only after every durable mutation. */
	synchronized String importToken(){
		// The current lines are written lazily, so a token handed out matches a stored snapshot.
		// If that write fails, the token is still returned and the flag stays false.
		if(!tokenPersisted)persist(lines,importToken);
		return importToken;
	}

	synchronized int count(){
		int total=0;
		// Sums unit quantities across lines; at most 100 lines of 999999 fit easily in an int.
		for(Entry entry:lines.values())total+=entry.quantity;
		return total;
	}

	synchronized int lineCount(){
		return lines.size();
	}

	synchronized JSONArray entries(){
		try{
			return encodeEntries(lines);
		}catch(JSONException ignored){
			return new JSONArray();
		}
	}

	synchronized String subtotal(){
		String[] prices=new String[lines.size()];
		int[] quantities=new int[lines.size()];
		int index=0;
		for(Entry entry:lines.values()){
			// A missing or null price is passed as null, which makes the whole subtotal null.
			prices[index]=entry.product.isNull("price")?null:entry.product.optString("price",null);
			quantities[index++]=entry.quantity;
		}
		return NativeGuestBasketRules.subtotal(prices,quantities);
	}

	private boolean replace(LinkedHashMap<Integer,Entry> next){
		// Every successful mutation gets a new token, and memory is updated only after the write
		// was accepted.
		String token=newToken();
		if(!persist(next,token))return false;
		lines.clear();
		lines.putAll(next);
		importToken=token;
		return true;
	}

	private boolean persist(Map<Integer,Entry> source,String token){
		try{
			JSONObject root=new JSONObject();
			root.put("schema_version",1);
			root.put("import_token",token);
			root.put("entries",encodeEntries(source));
			String encoded=root.toString();
			// A snapshot over 150 KiB is refused, which makes the calling mutation return false.
			if(!NativeGuestBasketRules.snapshotAllowed(encoded))return false;
			preferences.edit().putString(KEY,encoded).apply();
			tokenPersisted=true;
			return true;
		}catch(JSONException|RuntimeException e){
			return false;
		}
	}

	private static String newToken(){
		// 32 random bytes become 64 lowercase hex characters, the exact form
		// NativeGuestBasketRules.importToken accepts on reload; e.g. byte 0xA7 yields "a7".
		byte[] value=new byte[32];
		RANDOM.nextBytes(value);
		char[] hex=new char[value.length*2];
		String alphabet="0123456789abcdef";
		for(int i=0;i<value.length;i++){
			int unsigned=value[i]&0xff;
			hex[i*2]=alphabet.charAt(unsigned>>>4);
			hex[i*2+1]=alphabet.charAt(unsigned&0x0f);
		}
		return new String(hex);
	}

	private static JSONArray encodeEntries(Map<Integer,Entry> source)throws JSONException{
		JSONArray result=new JSONArray();
		for(Entry entry:source.values()){
			JSONObject line=new JSONObject();
			// Round-tripping each product through text gives callers of entries() separate
			// objects, so editing them does not change the stored lines.
			line.put("product",new JSONObject(entry.product.toString()));
			line.put("quantity",entry.quantity);
			result.put(line);
		}
		return result;
	}

	private static JSONObject snapshot(JSONObject raw,boolean persisted)throws JSONException{
		if(persisted){
			allowedKeys(raw,PRODUCT_KEYS);
			// Stored products must have all ten keys and integer id and stock. New products may
			// omit fields, which default to empty text, a null price, zero stock or empty
			// collections.
			if(raw.length()!=PRODUCT_KEYS.length||!(raw.get("id") instanceof Integer)||!(raw.get("stock") instanceof Integer))throw new JSONException("Stored product shape");
		}
		JSONObject safe=new JSONObject();
		safe.put("id",integer(raw.get("id"),1,Integer.MAX_VALUE));
		safe.put("title",bounded(raw,"title",300,persisted));
		// A blank title is rejected in both modes.
		if(safe.getString("title").trim().isEmpty())throw new JSONException("Product title");
		safe.put("summary",bounded(raw,"summary",1000,persisted));
		safe.put("description",bounded(raw,"description",16384,persisted));
		safe.put("category",bounded(raw,"category",300,persisted));
		Object priceObject=raw.opt("price");
		String price=null;
		if(priceObject!=null&&priceObject!=JSONObject.NULL){
			if(!(priceObject instanceof String))throw new JSONException("Decimal price must be text");
			price=NativeGuestBasketRules.price((String)priceObject);
			// Stored prices must already be canonical: "12.5" becomes "12.50", differs from the
			// text and is rejected, while a new product's "12.5" is kept as "12.50".
			if(price==null||(persisted&&!price.equals(priceObject)))throw new JSONException("Decimal price");
		}
		safe.put("price",price==null?JSONObject.NULL:price);
		safe.put("stock",raw.has("stock")?integer(raw.get("stock"),0,Integer.MAX_VALUE):0);
		safe.put("image",image(raw.opt("image"),persisted));
		JSONArray gallery=new JSONArray();
		Object galleryObject=raw.opt("gallery");
		if(galleryObject!=null&&galleryObject!=JSONObject.NULL&&!(galleryObject instanceof JSONArray))throw new JSONException("Product gallery");
		if(galleryObject instanceof JSONArray){
			JSONArray source=(JSONArray)galleryObject;
			if(persisted&&source.length()>12)throw new JSONException("Gallery size");
			LinkedHashSet<String> paths=new LinkedHashSet<>();
			// At most the first 12 gallery entries are read; the set drops duplicates and empty
			// paths while keeping first-seen order.
			for(int i=0;i<Math.min(12,source.length());i++){
				String path=image(source.opt(i),persisted);
				if(!path.isEmpty())paths.add(path);
			}
			for(String path:paths)gallery.put(path);
		}
		safe.put("gallery",gallery);
		JSONObject shipping=new JSONObject();
		Object shippingObject=raw.opt("shipping");
		if(shippingObject!=null&&shippingObject!=JSONObject.NULL&&!(shippingObject instanceof JSONObject))throw new JSONException("Shipping description");
		if(shippingObject instanceof JSONObject){
			JSONObject source=(JSONObject)shippingObject;
			if(persisted)allowedKeys(source,new String[]{"texte","national","international","gratuit"});
			// Stored shipping is either empty or has all four keys. Incoming shipping may carry
			// any subset, and missing text becomes empty.
			if(persisted&&source.length()!=0&&source.length()!=4)throw new JSONException("Stored shipping shape");
			if(source.length()>0){
				for(String property:new String[]{"texte","national","international"})shipping.put(property,bounded(source,property,300,persisted));
				Object free=source.opt("gratuit");
				if(free!=null&&free!=JSONObject.NULL&&!(free instanceof Boolean))throw new JSONException("Public delivery flag");
				if(persisted&&!(free instanceof Boolean))throw new JSONException("Stored delivery flag");
				// A missing or null flag on a new product becomes false.
				shipping.put("gratuit",Boolean.TRUE.equals(free));
			}
		}
		safe.put("shipping",shipping);
		return safe;
	}

	private static int integer(Object value,int min,int max)throws JSONException{
		if(!(value instanceof Integer)&&!(value instanceof Long)&&!(value instanceof String))throw new JSONException("Integer");
		String representation=value.toString();
		// Only 1 to 10 plain digits pass, so signs, decimals and exponents fail; "0012" gives 12.
		// Ten digits always fit a long, so the range check decides, e.g. "9999999999" fails.
		if(!representation.matches("[0-9]{1,10}"))throw new JSONException("Integer");
		try{
			long candidate=Long.parseLong(representation);
			if(candidate<min||candidate>max)throw new JSONException("Integer bounds");
			return (int)candidate;
		}catch(NumberFormatException e){
			throw new JSONException("Integer bounds");
		}
	}

	private static String bounded(JSONObject raw,String property,int max,boolean persisted)throws JSONException{
		Object object=raw.opt(property);
		if(object==null||object==JSONObject.NULL)return "";
		if(!(object instanceof String))throw new JSONException("Public product text");
		String value=(String)object;
		if(value.indexOf('\0')>=0)throw new JSONException("Product text contains NUL");
		// New text is cut to max chars. If the last kept char is a high surrogate it is dropped
		// too, so a pair is never split; e.g. max 300 may keep 299 chars.
		if(value.length()>max){
			if(persisted)throw new JSONException("Product text size");
			int end=max;
			if(Character.isHighSurrogate(value.charAt(end-1)))--end;
			value=value.substring(0,end);
		}
		return value;
	}

	private static String image(Object object,boolean persisted)throws JSONException{
		if(object==null||object==JSONObject.NULL)return "";
		if(!(object instanceof String))throw new JSONException("Product image path");
		String path=(String)object;
		// Empty text passes in both modes. Other paths must satisfy SitePolicy.imagePath;
		// otherwise stored data is rejected and new data gets an empty path.
		if(path.isEmpty()||SitePolicy.imagePath(path))return path;
		if(persisted)throw new JSONException("Public image path");
		return "";
	}

	private static void allowedKeys(JSONObject object,String[] allowed)throws JSONException{
		HashSet<String> names=new HashSet<>();
		Collections.addAll(names,allowed);
		// This only rejects unknown keys; callers also check the length to require that all
		// allowed keys are present.
		for(Iterator<String> keys=object.keys();keys.hasNext();)if(!names.contains(keys.next()))throw new JSONException("Unexpected stored field");
	}

	private static final class Entry{
		final JSONObject product;
		final int quantity;
		Entry(JSONObject product,int quantity){
			this.product=product;
			this.quantity=quantity;
		}
	}
}
