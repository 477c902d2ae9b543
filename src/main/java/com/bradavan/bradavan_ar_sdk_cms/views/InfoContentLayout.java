/*
 * Shows one Content item in a panel of text, image, website link, price/buy button and contact
 * rows, using child views found by resource name. A caller registers an optional close listener
 * and then calls showContent. The first such call looks up all child views once, and a repeat call
 * with the same content id does nothing. Views are filled on the UI thread of the Activity the
 * layout was created with, and every click handler starts a browser, mail, dialer or maps intent
 * through that same context.
 */
package com.bradavan.bradavan_ar_sdk_cms.views;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bradavan.bradavan_ar_sdk_cms.RenderingFragment;
import com.bradavan.bradavan_ar_sdk_cms.models.Content;
import com.squareup.picasso.Picasso;

import java.net.URI;
import java.net.URISyntaxException;
import java.text.NumberFormat;
import java.util.Locale;

public class InfoContentLayout extends RelativeLayout {
    /**
     * Becomes true only after instantiateView finishes every lookup, so the lookups run once per
     * layout instance.
     */
    private boolean _instantiated = false;
    /**
     * Must be an Activity: showContent casts it to use runOnUiThread, and all click intents are
     * started from it.
     */
    private Context _context;
    private TextView _title;
    private TextView _description;
    private TextView _descriptionTwo;
    private TextView _webSite;
    private RelativeLayout _webSiteContainer;
    private DynamicImageView _oneImage;
    private TextView _price;
    private TextView _buy;
    private LinearLayout _buyButtonLayout;
    /**
     * Serves two purposes: showContent compares its id to skip re-rendering, and the website and
     * buy click handlers read it when clicked, so they always act on the latest content.
     */
    private Content _currentContent;
    /**
     * May stay null. Close clicks are then ignored.
     */
    private ICloseInfoContentListener _closeInfoContentListener;

    private RelativeLayout _contactYoutubeLayout;
    private TextView _contactYoutubeTitle;
    private TextView _contactYoutubeDescription;
    private RelativeLayout _contactEmailLayout;
    private TextView _contactEmailTitle;
    private TextView _contactEmailDescription;
    private RelativeLayout _contactCoordLayout;
    private TextView _contactCoordTitle;
    private TextView _contactCoordDescription;
    private RelativeLayout _contactPhoneLayout;
    private TextView _contactPhoneTitle;
    private TextView _contactPhoneDescription;
    private RelativeLayout _contactAttachmentLayout;
    private TextView _contactAttachmentTitle;
    private TextView _contactAttachmentDescription;

    /**
     * Each constructor only stores the context. Child views are not looked up until the first
     * showContent call, because they may not exist yet at construction time.
     */
    public InfoContentLayout(Context context) {
        super(context);
        _context = context;
    }

    public InfoContentLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        _context = context;
    }

    public InfoContentLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        _context = context;
    }

    /**
     * Finds each child by id name through getIdentifier in the context's package, so the inflated
     * layout must define these names. It must run after the children are inflated, which is why
     * showContent calls it lazily instead of the constructors.
     */
    private void instantiateView() {
        _title = findViewById(getResources().getIdentifier("title", "id", _context.getPackageName()));
        _description = findViewById(getResources().getIdentifier("description", "id", _context.getPackageName()));
        _descriptionTwo = findViewById(getResources().getIdentifier("description_two", "id", _context.getPackageName()));
        _webSite = findViewById(getResources().getIdentifier("web_site", "id", _context.getPackageName()));
        _webSiteContainer = findViewById(getResources().getIdentifier("web_site_container", "id", _context.getPackageName()));
        _oneImage = findViewById(getResources().getIdentifier("only_one_image", "id", _context.getPackageName()));
        _buyButtonLayout = findViewById(getResources().getIdentifier("buy_button_layout", "id", _context.getPackageName()));
        _price = findViewById(getResources().getIdentifier("price", "id", _context.getPackageName()));
        _buy = findViewById(getResources().getIdentifier("buy", "id", _context.getPackageName()));
        // This view is required: if close_icon is missing, the next line throws, _instantiated
        // stays false, and the lookup is retried on the next showContent.
        ImageView close = findViewById(getResources().getIdentifier("close_icon", "id", _context.getPackageName()));
        close.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is read at click time, so setCloseInfoContentListener can be called
                // before or after the first showContent.
                if(_closeInfoContentListener != null)
                    _closeInfoContentListener.onCloseButtonClicked();
            }
        });

        // instantiate contact buttons
        _contactYoutubeLayout = findViewById(getResources().getIdentifier("contact_youtube_layout","id", _context.getPackageName()));
        _contactYoutubeTitle = findViewById(getResources().getIdentifier("contact_youtube_title","id", _context.getPackageName()));
        _contactYoutubeDescription = findViewById(getResources().getIdentifier("contact_youtube_description","id", _context.getPackageName()));

        _contactEmailLayout = findViewById(getResources().getIdentifier("contact_email_layout","id", _context.getPackageName()));
        _contactEmailTitle = findViewById(getResources().getIdentifier("contact_email_title","id", _context.getPackageName()));
        _contactEmailDescription = findViewById(getResources().getIdentifier("contact_email_description","id", _context.getPackageName()));

        _contactCoordLayout = findViewById(getResources().getIdentifier("contact_coord_layout","id", _context.getPackageName()));
        _contactCoordTitle = findViewById(getResources().getIdentifier("contact_coord_title","id", _context.getPackageName()));
        _contactCoordDescription = findViewById(getResources().getIdentifier("contact_coord_description","id", _context.getPackageName()));

        _contactPhoneLayout = findViewById(getResources().getIdentifier("contact_phone_layout","id", _context.getPackageName()));
        _contactPhoneTitle = findViewById(getResources().getIdentifier("contact_phone_title","id", _context.getPackageName()));
        _contactPhoneDescription = findViewById(getResources().getIdentifier("contact_phone_description","id", _context.getPackageName()));

        _contactAttachmentLayout = findViewById(getResources().getIdentifier("contact_attachment_layout","id", _context.getPackageName()));
        _contactAttachmentTitle = findViewById(getResources().getIdentifier("contact_attachment_title","id", _context.getPackageName()));
        _contactAttachmentDescription = findViewById(getResources().getIdentifier("contact_attachment_description","id", _context.getPackageName()));


        // Set last so that a failure part-way leaves the flag false.
        _instantiated = true;
    }

    /**
     * Renders a new content item. Calls with the same id as the current one are ignored, so
     * passing an edited object that keeps its id does not refresh the panel.
     */
    public void showContent(final Content content) {
        try {
            // Ids are compared with != on whatever type getId returns.
            if (_currentContent == null || _currentContent.getId() != content.getId()) {
                if (!_instantiated)
                    instantiateView();

                // Assigned before the UI block runs, so the block and all later clicks read this
                // content, not the parameter.
                _currentContent = content;

                ((Activity) _context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The old listener is cleared first so an empty URL leaves the link inert
                        // instead of opening the previous content's site.
                        _webSite.setOnClickListener(null);
                        // Null, empty and whitespace-only values all count as missing. The pattern
                        // checks the raw value, then its trimmed form, because isNullOrEmpty does
                        // not trim.
                        if (isNullOrEmpty(_currentContent.getWebUrl()) || isNullOrEmpty(_currentContent.getWebUrl().trim()))
                            _webSite.setText(" ");
                        else {
                            //get domain from url
                            String domain = getDomainName(_currentContent.getWebUrl().trim());
                            // getDomainName returns null when the URL does not parse or has no
                            // host. The whole trimmed URL is then shown instead.
                            if(domain == null)
                                domain = _currentContent.getWebUrl().trim();
                            _webSite.setText(domain);
                            _webSite.setOnClickListener(new OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // The untrimmed URL is passed here, and openUrlInBrowser trims
                                    // it itself.
                                    openUrlInBrowser(_currentContent.getWebUrl());
                                }
                            });
                        }

                        // A missing title uses INVISIBLE, which keeps the title's space in the
                        // layout. A missing image below uses GONE, which removes its space.
                        if (isNullOrEmpty(_currentContent.getTitle()) || isNullOrEmpty(_currentContent.getTitle().trim()))
                            _title.setVisibility(INVISIBLE);
                        else {
                            _title.setVisibility(VISIBLE);
                            _title.setText(_currentContent.getTitle().trim(), TextView.BufferType.NORMAL);
                        }

                        // With no description, both description views are hidden but still take
                        // space. Otherwise only the first is shown and the second is removed
                        // entirely.
                        if (isNullOrEmpty(_currentContent.getDescr()) || isNullOrEmpty(_currentContent.getDescr().trim())) {
                            _description.setVisibility(INVISIBLE);
                            _descriptionTwo.setVisibility(INVISIBLE);
                        }else {
                            _descriptionTwo.setVisibility(GONE);
                            _description.setVisibility(VISIBLE);
                            _description.setText(_currentContent.getDescr().trim(), TextView.BufferType.NORMAL);
                        }

                        if (isNullOrEmpty(_currentContent.getImageUrl()) || isNullOrEmpty(_currentContent.getImageUrl().trim()))
                            _oneImage.setVisibility(GONE);
                         else {
                            _oneImage.setVisibility(VISIBLE);
                            // Picasso loads the image asynchronously, so DynamicImageView
                            // remeasures when the drawable arrives.
                            Picasso.get().load(_currentContent.getImageUrl()).into(_oneImage);
                        }

                        // The buy area is hidden only when there is neither a shop URL nor a
                        // non-zero price. A price of exactly 0 counts as no price.
                        if ((isNullOrEmpty(_currentContent.getECommerceUrl()) || isNullOrEmpty(_currentContent.getECommerceUrl().trim())) && _currentContent.getPrice() == 0F)
                            _buyButtonLayout.setVisibility(INVISIBLE);
                        else {
                            _buyButtonLayout.setVisibility(VISIBLE);
                            // Price without a shop URL: only the price shows, and the area gets no
                            // click action.
                            if (isNullOrEmpty(_currentContent.getECommerceUrl()) || isNullOrEmpty(_currentContent.getECommerceUrl().trim())) {
                                if (_currentContent.getPrice() != 0F) { //there is price but no buy action
                                    _buyButtonLayout.setOnClickListener(null);
                                    _price.setVisibility(VISIBLE);
                                    _buy.setVisibility(GONE);
                                    // Italian grouping and decimal marks apply, so 1234.5 becomes
                                    // "1.234,5", shown as "1.234,5 €".
                                    String numText = NumberFormat.getNumberInstance(Locale.ITALIAN).format(_currentContent.getPrice());
                                    numText = numText.trim();
                                    _price.setText(numText + " €");
                                }
                            } else {
                                // A shop URL is present: the buy label and click action are always
                                // shown. The price text is filled only when non-zero and blanked
                                // otherwise.
                                if(_currentContent.getPrice() != 0F) {
                                    _price.setVisibility(VISIBLE);
                                    String numText = NumberFormat.getNumberInstance(Locale.ITALIAN).format(_currentContent.getPrice());
                                    numText = numText.trim();
                                    _price.setText(numText + " €");
                                }else
                                    _price.setText("");

                                _buy.setVisibility(VISIBLE);
                                _buyButtonLayout.setOnClickListener(new OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        openUrlInBrowser(_currentContent.getECommerceUrl());
                                    }
                                });

                            }
                        }
                            // Contact rows are rebuilt inside the same UI-thread block, once for
                            // each new content id.
                            instantiateContacts(_currentContent);
                    }
                });
            }
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Each contact row is removed with GONE when its source value is missing. Otherwise it gets a
     * fixed or content-derived title and description, plus a click intent. The handlers capture
     * this content parameter, not _currentContent.
     */
    private void instantiateContacts(final Content content){

        //instantiate youtube contact
        if(isNullOrEmpty(content.getYoutubeUrl()) || isNullOrEmpty(content.getYoutubeUrl().trim())) {
            _contactYoutubeLayout.setVisibility(GONE);
        }else {
            _contactYoutubeLayout.setVisibility(VISIBLE);
            _contactYoutubeTitle.setText("YOUTUBE");
            // A null YouTube name shows as empty text.
            _contactYoutubeDescription.setText(content.getYoutubeName() == null ? "" : content.getYoutubeName().trim());
            _contactYoutubeLayout.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    openUrlInBrowser(content.getYoutubeUrl());
                }
            });
        }

        //instantiate email contact
        if(isNullOrEmpty(content.getEmail()) || isNullOrEmpty(content.getEmail().trim())) {
            _contactEmailLayout.setVisibility(GONE);
        }else {
            _contactEmailLayout.setVisibility(VISIBLE);
            _contactEmailTitle.setText("EMAIL");
            _contactEmailDescription.setText(content.getEmail().trim());
            _contactEmailLayout.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // ACTION_SEND with type message/rfc822 and EXTRA_EMAIL limits the chooser to
                    // apps that handle mail, with the address already filled in as the recipient.
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.putExtra(Intent.EXTRA_EMAIL, new String[]{content.getEmail()});
                    intent.setType("message/rfc822");
                    _context.startActivity(intent );
                }
            });
        }

        //instantiate coordinates contact
        if(content.getLat() == 0F || content.getLong() == 0F) {
            _contactCoordLayout.setVisibility(GONE);
        }else {
            _contactCoordLayout.setVisibility(VISIBLE);
            _contactCoordTitle.setText("NAVIGATORE");
            // A null address name shows as empty text.
            _contactCoordDescription.setText(content.getAddrName() == null ? "" : content.getAddrName().trim());
            _contactCoordLayout.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The coordinates are sent as the daddr (destination) of a maps URL, so the
                    // map app opens directions to that point.
                    Intent intent = new Intent(android.content.Intent.ACTION_VIEW,
                            Uri.parse("http://maps.google.com/maps?daddr="+content.getLat() + "," +content.getLong()));
                    _context.startActivity(intent);
                }
            });
        }

        //instantiate phone contact
        if(isNullOrEmpty(content.getPhone()) || isNullOrEmpty(content.getPhone().trim())) {
            _contactPhoneLayout.setVisibility(GONE);
        }else {
            _contactPhoneLayout.setVisibility(VISIBLE);
            _contactPhoneTitle.setText("TELEFONO");
            _contactPhoneDescription.setText(content.getPhone().trim());
            _contactPhoneLayout.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent;
                    // A value with no colon is treated as a bare number and opened in the dialer
                    // as tel:number. A value with a colon is taken as a complete URI and opened
                    // with ACTION_VIEW.
                    if(!content.getPhone().contains(":")) {
                        Uri uri = Uri.parse("tel:" + content.getPhone());
                        intent = new Intent(Intent.ACTION_DIAL, uri);
                    } else {
                        Uri uri = Uri.parse(content.getPhone());
                        intent = new Intent(Intent.ACTION_VIEW, uri);
                    }
                    _context.startActivity(intent);
                }
            });
        }

        //instantiate attachment contact
        if(isNullOrEmpty(content.getAttchmUrl()) || isNullOrEmpty(content.getAttchmUrl().trim())) {
            _contactAttachmentLayout.setVisibility(GONE);
        }else {
            _contactAttachmentLayout.setVisibility(VISIBLE);
            // A null attachment name or description shows as empty text.
            _contactAttachmentTitle.setText(content.getAttchmName() == null ? "" : content.getAttchmName().trim());
            _contactAttachmentDescription.setText(content.getAttchmDescr() == null ? "" : content.getAttchmDescr().trim());
            _contactAttachmentLayout.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    // The attachment URL is appended to an online document viewer address, so the
                    // file opens in a browser instead of being downloaded.
                    intent.setDataAndType(Uri.parse("http://docs.google.com/viewer?url=" +  content.getAttchmUrl()), "text/html");
                    _context.startActivity(intent);
                }
            });
        }
    }

    /**
     * Returns only the host part. A URL with a scheme and authority yields its host name. A string
     * without a scheme parses as a relative path, whose host is null. A URISyntaxException also
     * returns null.
     */
    private String getDomainName(String url){
        URI uri = null;
        try {
            uri = new URI(url);
        } catch (URISyntaxException e) {
            e.printStackTrace();
            return null;
        }
        return uri.getHost();
    }

    /**
     * Does not trim, so a string of spaces counts as non-empty here.
     */
    private boolean isNullOrEmpty (String str){
        return str == null || str.isEmpty();
    }

    /**
     * A URL without http:// or https:// gets https:// from RenderingFragment.formatValidUrl.
     * Throws if no activity can handle the URL, since startActivity is not guarded here.
     */
    private void openUrlInBrowser(String url) {
        url = RenderingFragment.formatValidUrl(url.trim());
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        _context.startActivity(intent);
    }

    /**
     * Replaces any earlier listener. Passing null disables close clicks.
     */
    public void setCloseInfoContentListener(ICloseInfoContentListener listener) {
        _closeInfoContentListener = listener;
    }

}
