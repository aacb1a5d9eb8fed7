/*
 * A compound view that shows one company's logo or initials, name, formatted phone, admin email
 * and a multi-line address. The layout is inflated once in the constructor, and setCompany fills
 * the views from a DBCompany.
 */
package com.velmeren.UI.Modules.Settings.Master;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.velmeren.DB.Models.DBCompany;
import com.velmeren.DB.Models.DBCountry;
import com.velmeren.DB.Models.DBStateProvince;
import com.velmeren.R;
import com.velmeren.isskit.Helpers.ImageLoadingManager;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.UI.Components.ImageTextPlaceholderView;

public class CompanyInfoView extends FrameLayout {
    private TextView mNameTextView;
    private TextView mPhoneTextView;
    private TextView mEmailTextView;
    private TextView mAddressTextView;
    private ImageTextPlaceholderView mImageView;

    public CompanyInfoView(Context context, AttributeSet attrs){
        super(context, attrs);
        instanceInitialize();
    }

    private void instanceInitialize(){
        LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // attachToRoot is true, so the layout's children become children of this FrameLayout,
        // which is why findViewById on this view finds them.
        inflater.inflate(R.layout.view_company_info, this, true);

		mImageView = (ImageTextPlaceholderView)findViewById(R.id.image);
		mNameTextView = (TextView)findViewById(R.id.name_text_view);
		mPhoneTextView = (TextView)findViewById(R.id.phone_text_view);
		mEmailTextView = (TextView)findViewById(R.id.email_text_view);
        mAddressTextView = (TextView)findViewById(R.id.address_text_view);

        mImageView.setPlaceholderTextSize(60);
    }

    public void setCompany(DBCompany company) {
        fillWithCompany(company);
    }

    private void fillWithCompany(DBCompany company) {
        // A null company leaves whatever the views showed before.
        if (company == null) {
            return;
        }

        DBCountry country = company.getCountry();
        DBStateProvince state = company.getState();
        String countryString = country == null ? "" : country.name;
        String stateString = state == null ? "" : state.name;
        // Missing parts become empty strings, giving lines of street, then city state zip, then
        // country. Example: street "1 Main", city "Springfield", no state, zip "12345", no country
        // gives "1 Main\nSpringfield  12345\n", with two spaces where the state would be.
        String addressString = String.format("%s\n%s %s %s\n%s", company.address == null ? "" : company.address, company.city == null ? "" : company.city, stateString, company.zip == null ? "" : company.zip, countryString);

        mNameTextView.setText(company.name);
        mPhoneTextView.setText(LocalizationManager.formatPhoneNumber(company.phone));
        mEmailTextView.setText(company.adminEmail);
        mAddressTextView.setText(addressString);

        // Clears any earlier image first, so a company without imageUrl does not keep the previous
        // company's logo. The initials placeholder is set in every case.
        mImageView.getImageView().setImageUrl(null, null);
        if (company.imageUrl != null) {
            mImageView.getImageView().setImageUrl(company.imageUrl, ImageLoadingManager.getImageLoader());
        }
        mImageView.setPlaceholderText(company.getInitials());

    }
}
