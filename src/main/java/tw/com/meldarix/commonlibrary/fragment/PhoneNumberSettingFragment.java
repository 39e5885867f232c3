/*
 * Lets the user enter a new phone number with a country code picker and hands it back to the
 * hosting activity. onCreateView inflates the layout and binds the views through init.
 * onViewCreated then configures the picker, shows the RegisterPhone argument as the current
 * number, and wires the confirm button. Confirm only succeeds when the picker accepts the selected
 * country code plus the typed digits; the number then goes back in plus-prefixed form and the
 * activity closes.
 */
package tw.com.meldarix.commonlibrary.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.hbb20.CountryCodePicker;

import tw.com.meldarix.commonlibrary.R;

public class PhoneNumberSettingFragment extends BaseFragment {
    public static final String TAG = "PhoneNumberSettingFragment";

    private TextView tvCurrentCellPhone;
    private CountryCodePicker countryPicker;
    private EditText etCellPhone;
    private Button btnConfirm;

    public static PhoneNumberSettingFragment newInstance() {
        PhoneNumberSettingFragment fragment = new PhoneNumberSettingFragment();
        return fragment;
    }

    public PhoneNumberSettingFragment() {
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_phone_number_setting, container, false);

        init(view);

        return view;
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Must run after init so that countryPicker and etCellPhone are bound; it links the edit
        // text to the picker, which the confirm check below relies on.
        initialCountryPicker();

        String intentArgument = getIntentArgument("RegisterPhone");
        // A null or empty argument leaves the layout's own text in place.
        if (intentArgument != null && intentArgument.length() > 0) {
            tvCurrentCellPhone.setText(intentArgument);
        }

        btnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Because etCellPhone is registered with the picker, this validates the typed
                // digits together with the selected country code.
                if(countryPicker.isValidFullNumber()){
                    String fullNumberWithPlus = countryPicker.getFullNumberWithPlus();
                    // The number goes back with true as the success flag, as country code plus
                    // digits with a leading plus (for example, TW with 912345678 gives
                    // +886912345678), before the activity is finished.
                    getMainActivity().goResultBack(true, fullNumberWithPlus);
                    getMainActivity().finish();
                }else{
                    showMessageDialog(getResources().getString(R.string.common_incorrect_phone_number_format));
                }
            }
        });
    }

    @Override
    public void onBackClick(View view) {
        super.getMainActivity().finish();
    }

    private void init(View view){
        tvCurrentCellPhone = view.findViewById(R.id.tvCurrentPhoneValue);
        countryPicker = (CountryCodePicker) view.findViewById(R.id.countryPicker);
        etCellPhone = view.findViewById(R.id.etCellPhone);
        btnConfirm = view.findViewById(R.id.btnConfirm);

    }


    private void initialCountryPicker(){

        countryPicker.setCcpDialogShowTitle(false);
        countryPicker.setCcpDialogShowFlag(false);
        // Flag size 0, together with the two dialog settings above, keeps flags out of both the
        // picker and its selection dialog.
        countryPicker.setFlagSize(0);
        countryPicker.setCcpClickable(true);
        countryPicker.registerCarrierNumberEditText(etCellPhone);

        // setup country preference
        String countryPreference = "TW,CN,HK,TH,KH,US,AU";
        // The listed name codes appear first in the selection dialog; TW is the default unless SIM
        // detection selects another country.
        countryPicker.setCountryPreference(countryPreference);
        countryPicker.setDefaultCountryUsingNameCode("TW");
        countryPicker.detectSIMCountry(true); // set true if you want picker to detect Carrier / SIM country

        // Picks the picker's display language from a string resource; any value other than the
        // three matched codes falls back to English.
        String language = getString(R.string.common_language);
        if("zh-tw".equals(language)){
            countryPicker.changeDefaultLanguage(CountryCodePicker.Language.CHINESE_TRADITIONAL);
        }else if("zh-cn".equals(language)){
            countryPicker.changeDefaultLanguage(CountryCodePicker.Language.CHINESE_SIMPLIFIED);
        }else if("ja-jp".equals(language)){
            countryPicker.changeDefaultLanguage(CountryCodePicker.Language.JAPANESE);
        }else{
            countryPicker.changeDefaultLanguage(CountryCodePicker.Language.ENGLISH);
        }
    }
}
