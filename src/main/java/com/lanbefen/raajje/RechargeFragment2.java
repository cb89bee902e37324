/*
 * Collects a recharge schedule and passes it to the host ActivitySchedule's scheduleTask as a
 * query string. The schedule button checks, in order, that a recharge type is chosen, that the
 * number has seven trimmed characters, that the amount is not blank and that the date passes
 * isValidDate. It reports only the first failure, as a toast or a field error.
 */
package com.lanbefen.raajje;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import java.net.URLEncoder;

/**
 * Schedule Recharge page: a Raastas or Reload recharge of a number, on a date, once or repeating.
 */
public class RechargeFragment2 extends Fragment {

    RadioButton raastasRadio, reloadRadio;
    EditText numberInput, amountInput, dateInput;
    CheckBox repeatCheck;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        raastasRadio = (RadioButton) getActivity().findViewById(R.id.schedule_raastas);
        reloadRadio = (RadioButton) getActivity().findViewById(R.id.schedule_reload);
        numberInput = (EditText) getActivity().findViewById(R.id.schedule_number);
        amountInput = (EditText) getActivity().findViewById(R.id.schedule_amount);
        dateInput = (EditText) getActivity().findViewById(R.id.schedule_date);
        repeatCheck = (CheckBox) getActivity().findViewById(R.id.schedule_repeat);
        ((TextView) getActivity().findViewById(R.id.btn_schedule)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The cast requires the host activity to be ActivitySchedule.
                ActivitySchedule activity = (ActivitySchedule) getActivity();
                if (!raastasRadio.isChecked() && !reloadRadio.isChecked()) {
                    Toast.makeText(getContext(), "Please select a Recharge Type", Toast.LENGTH_SHORT).show();
                } else if (numberInput.getText().toString().trim().length() != 7) {
                    numberInput.setError("Invalid mobile number");
                } else if (amountInput.getText().toString().trim().length() == 0) {
                    // Only blankness is checked; any other text is sent as the amount.
                    amountInput.setError("Enter a valid amount");
                } else if (!activity.isValidDate(dateInput.getText().toString().trim())) {
                    dateInput.setError("Enter a date as yyyy-mm-dd");
                } else {
                    // The operator literal follows raastasRadio; otherwise the earlier check
                    // guarantees reloadRadio is the one checked. For example, reloadRadio checked,
                    // number 1234567, amount 50 and repeat on give
                    // type=recharge&operator=reload&number=1234567&amount=50&date=…&repeat=1.
                    activity.scheduleTask("type=recharge"
                            + "&operator=" + (raastasRadio.isChecked() ? "raastas" : "reload")
                            + "&number=" + URLEncoder.encode(numberInput.getText().toString().trim())
                            + "&amount=" + URLEncoder.encode(amountInput.getText().toString().trim())
                            + "&date=" + URLEncoder.encode(dateInput.getText().toString().trim())
                            + "&repeat=" + (repeatCheck.isChecked() ? "1" : "0"));
                }
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_schedule_recharge, container, false);
    }
}
