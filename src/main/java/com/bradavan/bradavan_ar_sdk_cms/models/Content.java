/*
 * Holds one content record as Gson decodes it from JSON or encodes it back, with one field for
 * each JSON key. Each field carries @SerializedName, which fixes its JSON key whatever the Java
 * name is, and @Expose, so every field stays included even when Gson is set to skip fields without
 * that annotation. Gson builds the object through the no-argument constructor and then writes the
 * fields directly. The getters and setters read and write those same fields for other code. The
 * all-arguments constructor builds a record in code, taking its values in field declaration order.
 */
package com.bradavan.bradavan_ar_sdk_cms.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * All 53 fields are plain mutable values with no validation. A JSON key that is absent leaves its
 * field at the Java default: null for String and Object, 0 for int and 0.0f for float. A stored 0
 * therefore cannot tell a missing key from a real zero.
 */
public class Content {

    /**
     * The JSON key "$type" is kept exactly as written. Gson reads it as an ordinary string here;
     * no type dispatch happens in this class.
     */
    @SerializedName("$type")
    @Expose
    private String $type;
    /**
     * The field is declared as a single String, so it holds whatever string value the JSON gives.
     * No splitting into separate URLs happens here.
     */
    @SerializedName("imageUrls")
    @Expose
    private String imageUrls;
    @SerializedName("attchmUrl")
    @Expose
    private String attchmUrl;
    @SerializedName("groupId")
    @Expose
    private int groupId;
    @SerializedName("revsCount")
    @Expose
    private int revsCount;
    @SerializedName("revsRating")
    @Expose
    private float revsRating;
    @SerializedName("authorName")
    @Expose
    private String authorName;
    @SerializedName("authorId")
    @Expose
    private int authorId;
    @SerializedName("genres")
    @Expose
    private String genres;
    @SerializedName("webUrl")
    @Expose
    private String webUrl;
    @SerializedName("webViewContent")
    @Expose
    private String webViewContent;
    @SerializedName("email")
    @Expose
    private String email;
    @SerializedName("phone")
    @Expose
    private String phone;
    @SerializedName("attchmName")
    @Expose
    private String attchmName;
    @SerializedName("attchmDescr")
    @Expose
    private String attchmDescr;
    /**
     * Stored as a float, so a decimal price such as 19.99 has no exact binary value and holds only
     * the nearest float.
     */
    @SerializedName("price")
    @Expose
    private float price;
    /**
     * The JSON key contains a hyphen, which no Java identifier may contain. The annotation maps
     * that key onto this camel-case field.
     */
    @SerializedName("e-commerceUrl")
    @Expose
    private String eCommerceUrl;
    @SerializedName("youtubeUrl")
    @Expose
    private String youtubeUrl;
    @SerializedName("youtubeName")
    @Expose
    private String youtubeName;
    @SerializedName("videoUrl")
    @Expose
    private String videoUrl;
    @SerializedName("audioUrl")
    @Expose
    private String audioUrl;
    /**
     * Declared as Object, so Gson keeps whatever JSON value arrives. For a JSON string, number,
     * object or array this is a String, a Double, a map or a list. Callers must check the runtime
     * type before casting.
     */
    @SerializedName("date")
    @Expose
    private Object date;
    @SerializedName("catId")
    @Expose
    private int catId;
    @SerializedName("subCatId")
    @Expose
    private int subCatId;
    @SerializedName("viewPoints")
    @Expose
    private int viewPoints;
    @SerializedName("sharePoints")
    @Expose
    private int sharePoints;
    @SerializedName("fbUrl")
    @Expose
    private String fbUrl;
    @SerializedName("twUrl")
    @Expose
    private String twUrl;
    @SerializedName("pinUrl")
    @Expose
    private String pinUrl;
    @SerializedName("googleUrl")
    @Expose
    private String googleUrl;
    @SerializedName("instUrl")
    @Expose
    private String instUrl;
    @SerializedName("linkedinUrl")
    @Expose
    private String linkedinUrl;
    @SerializedName("skype")
    @Expose
    private String skype;
    @SerializedName("fax")
    @Expose
    private String fax;
    @SerializedName("extlId")
    @Expose
    private String extlId;
    @SerializedName("drViewColor")
    @Expose
    private String drViewColor;
    @SerializedName("addrName")
    @Expose
    private String addrName;
    /**
     * Latitude, longitude and altitude are floats, which give about seven significant digits. A
     * coordinate sent as 12.3456789 is kept as roughly 12.345679.
     */
    @SerializedName("lat")
    @Expose
    private float lat;
    /**
     * "long" is a reserved word in Java, so the field is named _long and the annotation maps the
     * JSON key onto it.
     */
    @SerializedName("long")
    @Expose
    private float _long;
    @SerializedName("alt")
    @Expose
    private float alt;
    @SerializedName("title")
    @Expose
    private String title;
    @SerializedName("descr")
    @Expose
    private String descr;
    @SerializedName("imageUrl")
    @Expose
    private String imageUrl;
    @SerializedName("imageRatio")
    @Expose
    private float imageRatio;
    @SerializedName("vImageUrl")
    @Expose
    private String vImageUrl;
    @SerializedName("vImageRatio")
    @Expose
    private float vImageRatio;
    @SerializedName("ownerId")
    @Expose
    private int ownerId;
    @SerializedName("adminId")
    @Expose
    private int adminId;
    @SerializedName("brandId")
    @Expose
    private int brandId;
    @SerializedName("skinId")
    @Expose
    private int skinId;
    /**
     * An absent "id" key decodes to 0, the same as the other int identifiers, so 0 cannot be told
     * apart from a missing id.
     */
    @SerializedName("id")
    @Expose
    private int id;
    @SerializedName("ctnType")
    @Expose
    private int ctnType;
    @SerializedName("ctnView")
    @Expose
    private int ctnView;

    /**
     * Gson uses this constructor when it decodes, then assigns each present key to its field.
     * Removing it changes how instances are created during decoding.
     */
    public Content() {
    }

    /**
     * Parameters are positional and follow the field declaration order exactly. Many neighbouring
     * parameters share a type (String, int or float), so swapping two of them still compiles and
     * silently stores values in the wrong fields.
     */
    public Content(String $type, String imageUrls, String attchmUrl, int groupId, int revsCount, float revsRating, String authorName, int authorId, String genres, String webUrl, String webViewContent, String email, String phone, String attchmName, String attchmDescr, float price, String eCommerceUrl, String youtubeUrl, String youtubeName, String videoUrl, String audioUrl, Object date, int catId, int subCatId, int viewPoints, int sharePoints, String fbUrl, String twUrl, String pinUrl, String googleUrl, String instUrl, String linkedinUrl, String skype, String fax, String extlId, String drViewColor, String addrName, float lat, float _long, float alt, String title, String descr, String imageUrl, float imageRatio, String vImageUrl, float vImageRatio, int ownerId, int adminId, int brandId, int skinId, int id, int ctnType, int ctnView) {
        // The explicit call only runs Object's constructor; all state comes from the assignments
        // that follow.
        super();
        this.$type = $type;
        this.imageUrls = imageUrls;
        this.attchmUrl = attchmUrl;
        this.groupId = groupId;
        this.revsCount = revsCount;
        this.revsRating = revsRating;
        this.authorName = authorName;
        this.authorId = authorId;
        this.genres = genres;
        this.webUrl = webUrl;
        this.webViewContent = webViewContent;
        this.email = email;
        this.phone = phone;
        this.attchmName = attchmName;
        this.attchmDescr = attchmDescr;
        this.price = price;
        this.eCommerceUrl = eCommerceUrl;
        this.youtubeUrl = youtubeUrl;
        this.youtubeName = youtubeName;
        this.videoUrl = videoUrl;
        this.audioUrl = audioUrl;
        this.date = date;
        this.catId = catId;
        this.subCatId = subCatId;
        this.viewPoints = viewPoints;
        this.sharePoints = sharePoints;
        this.fbUrl = fbUrl;
        this.twUrl = twUrl;
        this.pinUrl = pinUrl;
        this.googleUrl = googleUrl;
        this.instUrl = instUrl;
        this.linkedinUrl = linkedinUrl;
        this.skype = skype;
        this.fax = fax;
        this.extlId = extlId;
        this.drViewColor = drViewColor;
        this.addrName = addrName;
        this.lat = lat;
        this._long = _long;
        this.alt = alt;
        this.title = title;
        this.descr = descr;
        this.imageUrl = imageUrl;
        this.imageRatio = imageRatio;
        this.vImageUrl = vImageUrl;
        this.vImageRatio = vImageRatio;
        this.ownerId = ownerId;
        this.adminId = adminId;
        this.brandId = brandId;
        this.skinId = skinId;
        this.id = id;
        this.ctnType = ctnType;
        this.ctnView = ctnView;
    }

    /**
     * The $ is part of the Java name and mirrors the field. Gson itself never calls accessors, so
     * renaming this method does not change the JSON key.
     */
    public String get$type() {
        return $type;
    }

    public void set$type(String $type) {
        this.$type = $type;
    }

    public String getImageUrls() {
        return imageUrls;
    }

    public void setImageUrls(String imageUrls) {
        this.imageUrls = imageUrls;
    }

    public String getAttchmUrl() {
        return attchmUrl;
    }

    public void setAttchmUrl(String attchmUrl) {
        this.attchmUrl = attchmUrl;
    }

    public int getGroupId() {
        return groupId;
    }

    public void setGroupId(int groupId) {
        this.groupId = groupId;
    }

    public int getRevsCount() {
        return revsCount;
    }

    public void setRevsCount(int revsCount) {
        this.revsCount = revsCount;
    }

    public float getRevsRating() {
        return revsRating;
    }

    public void setRevsRating(float revsRating) {
        this.revsRating = revsRating;
    }

    public String getAuthorName() {
        return authorName;
    }

    public void setAuthorName(String authorName) {
        this.authorName = authorName;
    }

    public int getAuthorId() {
        return authorId;
    }

    public void setAuthorId(int authorId) {
        this.authorId = authorId;
    }

    public String getGenres() {
        return genres;
    }

    public void setGenres(String genres) {
        this.genres = genres;
    }

    public String getWebUrl() {
        return webUrl;
    }

    public void setWebUrl(String webUrl) {
        this.webUrl = webUrl;
    }

    public String getWebViewContent() {
        return webViewContent;
    }

    public void setWebViewContent(String webViewContent) {
        this.webViewContent = webViewContent;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getAttchmName() {
        return attchmName;
    }

    public void setAttchmName(String attchmName) {
        this.attchmName = attchmName;
    }

    public String getAttchmDescr() {
        return attchmDescr;
    }

    public void setAttchmDescr(String attchmDescr) {
        this.attchmDescr = attchmDescr;
    }

    public float getPrice() {
        return price;
    }

    public void setPrice(float price) {
        this.price = price;
    }

    /**
     * The capital E follows the field name eCommerceUrl; the JSON key stays "e-commerceUrl"
     * through the field annotation.
     */
    public String getECommerceUrl() {
        return eCommerceUrl;
    }

    public void setECommerceUrl(String eCommerceUrl) {
        this.eCommerceUrl = eCommerceUrl;
    }

    public String getYoutubeUrl() {
        return youtubeUrl;
    }

    public void setYoutubeUrl(String youtubeUrl) {
        this.youtubeUrl = youtubeUrl;
    }

    public String getYoutubeName() {
        return youtubeName;
    }

    public void setYoutubeName(String youtubeName) {
        this.youtubeName = youtubeName;
    }

    public String getVideoUrl() {
        return videoUrl;
    }

    public void setVideoUrl(String videoUrl) {
        this.videoUrl = videoUrl;
    }

    public String getAudioUrl() {
        return audioUrl;
    }

    public void setAudioUrl(String audioUrl) {
        this.audioUrl = audioUrl;
    }

    /**
     * Returns the raw decoded value with no conversion, so its runtime type depends on what the
     * JSON carried.
     */
    public Object getDate() {
        return date;
    }

    public void setDate(Object date) {
        this.date = date;
    }

    public int getCatId() {
        return catId;
    }

    public void setCatId(int catId) {
        this.catId = catId;
    }

    public int getSubCatId() {
        return subCatId;
    }

    public void setSubCatId(int subCatId) {
        this.subCatId = subCatId;
    }

    public int getViewPoints() {
        return viewPoints;
    }

    public void setViewPoints(int viewPoints) {
        this.viewPoints = viewPoints;
    }

    public int getSharePoints() {
        return sharePoints;
    }

    public void setSharePoints(int sharePoints) {
        this.sharePoints = sharePoints;
    }

    public String getFbUrl() {
        return fbUrl;
    }

    public void setFbUrl(String fbUrl) {
        this.fbUrl = fbUrl;
    }

    public String getTwUrl() {
        return twUrl;
    }

    public void setTwUrl(String twUrl) {
        this.twUrl = twUrl;
    }

    public String getPinUrl() {
        return pinUrl;
    }

    public void setPinUrl(String pinUrl) {
        this.pinUrl = pinUrl;
    }

    public String getGoogleUrl() {
        return googleUrl;
    }

    public void setGoogleUrl(String googleUrl) {
        this.googleUrl = googleUrl;
    }

    public String getInstUrl() {
        return instUrl;
    }

    public void setInstUrl(String instUrl) {
        this.instUrl = instUrl;
    }

    public String getLinkedinUrl() {
        return linkedinUrl;
    }

    public void setLinkedinUrl(String linkedinUrl) {
        this.linkedinUrl = linkedinUrl;
    }

    public String getSkype() {
        return skype;
    }

    public void setSkype(String skype) {
        this.skype = skype;
    }

    public String getFax() {
        return fax;
    }

    public void setFax(String fax) {
        this.fax = fax;
    }

    public String getExtlId() {
        return extlId;
    }

    public void setExtlId(String extlId) {
        this.extlId = extlId;
    }

    public String getDrViewColor() {
        return drViewColor;
    }

    public void setDrViewColor(String drViewColor) {
        this.drViewColor = drViewColor;
    }

    public String getAddrName() {
        return addrName;
    }

    public void setAddrName(String addrName) {
        this.addrName = addrName;
    }

    public float getLat() {
        return lat;
    }

    public void setLat(float lat) {
        this.lat = lat;
    }

    /**
     * Exposes the _long field under the name getLong. The underscore appears only in the field
     * name.
     */
    public float getLong() {
        return _long;
    }

    /**
     * Writes _long without range checks, as the other coordinate setters do; out-of-range values
     * are stored as given.
     */
    public void setLong(float _long) {
        this._long = _long;
    }

    public float getAlt() {
        return alt;
    }

    public void setAlt(float alt) {
        this.alt = alt;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescr() {
        return descr;
    }

    public void setDescr(String descr) {
        this.descr = descr;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public float getImageRatio() {
        return imageRatio;
    }

    public void setImageRatio(float imageRatio) {
        this.imageRatio = imageRatio;
    }

    /**
     * The capital V follows the field vImageUrl. Like imageUrl it is stored with a separate ratio
     * field, and nothing here ties the URL and its ratio together.
     */
    public String getVImageUrl() {
        return vImageUrl;
    }

    public void setVImageUrl(String vImageUrl) {
        this.vImageUrl = vImageUrl;
    }

    public float getVImageRatio() {
        return vImageRatio;
    }

    /**
     * No check is made that the ratio is positive or matches the image. Zero, the default for an
     * absent key, is stored unchanged.
     */
    public void setVImageRatio(float vImageRatio) {
        this.vImageRatio = vImageRatio;
    }

    public int getOwnerId() {
        return ownerId;
    }

    public void setOwnerId(int ownerId) {
        this.ownerId = ownerId;
    }

    public int getAdminId() {
        return adminId;
    }

    public void setAdminId(int adminId) {
        this.adminId = adminId;
    }

    public int getBrandId() {
        return brandId;
    }

    public void setBrandId(int brandId) {
        this.brandId = brandId;
    }

    public int getSkinId() {
        return skinId;
    }

    public void setSkinId(int skinId) {
        this.skinId = skinId;
    }

    /**
     * Returns 0 for a record decoded without an "id" key, as well as for one whose id really is 0.
     */
    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getCtnType() {
        return ctnType;
    }

    public void setCtnType(int ctnType) {
        this.ctnType = ctnType;
    }

    public int getCtnView() {
        return ctnView;
    }

    /**
     * Writes the field directly. The value is not checked against ContentType or any other set of
     * codes.
     */
    public void setCtnView(int ctnView) {
        this.ctnView = ctnView;
    }

}
