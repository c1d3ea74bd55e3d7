/*
 * Runs a grave search screen: the user fills in any of first name, last name and father name plus
 * a burial date range, the fragment sends them as form parameters through
 * HttpClient.requestV4Json, and the returned graves are listed in a RecyclerView. inflateView
 * finds the views and fills in the default dates, and initViews and initData then wire listeners
 * and the toolbar using the fields it has set. A search runs from onClick through
 * buildSearchParams and sendSearchRequest to showResults, with network callbacks brought back to
 * the UI thread by runOnUi. The flags showingResults and searchPending, shared with canNavigate,
 * decide whether the back action closes the screen, resets it or is ignored.
 */
package app.ixlafen.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.DividerItemDecoration;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.search.GraveAdapter;
import app.navigation.args.BaseTrackedScreen;
import app.map2.Grave;
import app.network.HttpClient;
import app.persiancalendar.PersianDateHelper;

import org.json.JSONException;
import org.zenvevex.neshan.activities.MainActivity2;
import org.zenvevex.neshan.model.IxlaFen;
import org.zenvevex.neshan.traffic.tehran.R;
import org.zenvevex.neshan.widget.DatePicker;

/**
 * جستجوی بین قبرستان
 */

public class IxlaFenFragment extends BaseTrackedScreen implements View.OnClickListener {

    public LinearLayout resultContainer;
    public Toolbar toolbar;
    public TextView toolbarTitle;
    public ProgressBar progressBar;
    public TextInputEditText firstNameInput;
    public TextInputEditText lastNameInput;
    public TextInputEditText fatherNameInput;
    public TextInputEditText startDateInput;
    public TextInputEditText endDateInput;
    public Button searchButton;
    public TextInputLayout firstNameLayout;
    public TextInputLayout lastNameLayout;
    public TextInputLayout fatherNameLayout;
    public RecyclerView resultRecycler;
    public TextView notFoundText;
    public IxlaFen ixlaFen;
    public Typeface typeface;
    public GraveAdapter adapter;
    /**
     * Backing list given to the adapter in inflateView; showResults appends to it and onClick
     * clears it, each followed by notifyDataSetChanged.
     */
    public ArrayList<Grave> persons;
    /**
     * True while the search or result state is on screen; only updateViewState writes it, copying
     * its isSearching argument.
     */
    public Boolean showingResults = false;
    /**
     * True from the moment a request is sent until its success or error callback runs, or until
     * runOnUi finds no activity; while true, canNavigate ignores the back action.
     */
    public Boolean searchPending = false;

    public IxlaFenFragment() {

    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        // Hides the soft keyboard for whichever view has focus before the fragment stops, so it is
        // not left open over the next screen.
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(
                Context.INPUT_METHOD_SERVICE);
        View view = getActivity().getCurrentFocus();
        if (imm != null && view != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
        super.onStop();
    }

    @Override
    public void onClick(View view) {
        // Both date fields and the search button share this listener, so the view id picks the
        // action; each date field passes itself as the input the picker writes into.
        switch (view.getId()) {
            case R.id.grave_search_bury_start_date:
                showDatePicker(getResources().getString(R.string.date_dialog_pls_choose_start_date), startDateInput);
                break;
            case R.id.grave_search_bury_end_date:
                showDatePicker( getResources().getString(R.string.date_dialog_pls_choose_end_date), endDateInput);
                break;
            case R.id.grave_search_do_search:
                String fnErr = null;

                // Errors from an earlier attempt are cleared first, so only the current check
                // decides what is shown.
                firstNameLayout.setError(null);
                lastNameLayout.setError(null);
                fatherNameLayout.setError(null);


                // The search needs at least one non-blank name field; the date fields always hold
                // a value and are not checked. When all three are blank, the same message is set
                // on all three layouts and nothing is sent.
                if (firstNameInput.getText().toString().trim().length() == 0 &&
                        lastNameInput.getText().toString().trim().length() == 0 &&
                        fatherNameInput.getText().toString().trim().length() == 0) {

                    fnErr = "وارد کردن حداقل یکی از ۳ فیلد الزامی است";
                }

                if (fnErr != null) {
                    firstNameLayout.setError(fnErr);
                    lastNameLayout.setError(fnErr);
                    fatherNameLayout.setError(fnErr);
                    return;
                }

                // Old results are removed before the new request, so the list never mixes two
                // searches.
                this.persons.clear();
                this.adapter.notifyDataSetChanged();

                progressBar.setVisibility(View.VISIBLE);

                // With (true, false) the progress container and result list become visible, the
                // not-found text and search button are hidden, and showingResults becomes true.
                updateViewState(true,false);

                // Every text value is trimmed; the last five constructor arguments are empty
                // strings.
                this.ixlaFen = new IxlaFen(
                        firstNameInput.getText().toString().trim(),
                        lastNameInput.getText().toString().trim(),
                        fatherNameInput.getText().toString().trim(),
                        startDateInput.getText().toString().trim(),
                        endDateInput.getText().toString().trim(),
                        "", "",
                        "", "", ""
                );

                // Set before the request, so a back action pressed while waiting is ignored until
                // a callback clears it.
                this.searchPending = true;

                InputMethodManager imm = (InputMethodManager) getContext().getSystemService(
                        Context.INPUT_METHOD_SERVICE);
                View view2 = getActivity().getCurrentFocus();
                if (imm != null && view2 != null) {
                    imm.hideSoftInputFromWindow(view2.getWindowToken(), 0);
                }

                this.sendSearchRequest();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    @Override
    public View inflateView(LayoutInflater inflater) {
        // Must run before initViews and initData, which use the view fields assigned here.
        View view = inflater.inflate(R.layout.float_grave_search_fragment, (ViewGroup) this.getView());

        this.typeface = Typeface.createFromAsset(getContext().getAssets(), getResources().getString(R.string.font_path));

        toolbar = (Toolbar) view.findViewById(R.id.toolbar);
        toolbar.setTitle("");
        this.toolbarTitle = (TextView) view.findViewById(R.id.toolbar_title);

        this.progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
        this.firstNameInput = (TextInputEditText) view.findViewById(R.id.grave_search_first_name);
        this.lastNameInput = (TextInputEditText) view.findViewById(R.id.grave_search_last_name);
        this.fatherNameInput = (TextInputEditText) view.findViewById(R.id.grave_search_father_name);
        this.startDateInput = (TextInputEditText) view.findViewById(R.id.grave_search_bury_start_date);
        this.endDateInput = (TextInputEditText) view.findViewById(R.id.grave_search_bury_end_date);
        this.searchButton = (Button) view.findViewById(R.id.grave_search_do_search);

        PersianDateHelper pdh = new PersianDateHelper();

        String todayDatePersian = pdh.formatDate();
        // The range defaults to a fixed start date and today's date from PersianDateHelper; both
        // are written as slash-separated digits, which showDatePicker later parses by removing the
        // slashes.
        startDateInput.setText("1350/01/01");
        endDateInput.setText(todayDatePersian);

        firstNameLayout = (TextInputLayout) view.findViewById(R.id.grave_search_first_name_ti);
        lastNameLayout = (TextInputLayout) view.findViewById(R.id.grave_search_last_name_ti);
        fatherNameLayout = (TextInputLayout) view.findViewById(R.id.grave_search_father_name_ti);

        this.persons = new ArrayList<Grave>();

        this.resultContainer = (LinearLayout) view.findViewById(R.id.grave_search_result);
        this.notFoundText = (TextView) view.findViewById(R.id.grave_search_result_not_found);
        this.resultRecycler = (RecyclerView) view.findViewById(R.id.grave_search_list);

        final LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        resultRecycler.setLayoutManager(layoutManager);

        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(resultRecycler.getContext(),
                layoutManager.getOrientation());
        resultRecycler.addItemDecoration(dividerItemDecoration);

        adapter = new GraveAdapter(getContext(), this.persons);
        resultRecycler.setAdapter(adapter);

        return view;
    }

    @Override
    public void initViews() {
        this.startDateInput.setOnClickListener(this);
        this.endDateInput.setOnClickListener(this);
        this.searchButton.setOnClickListener(this);

        // Typing in any one of the three name fields clears the shared error from all three,
        // because the error concerns the group and not a single field.
        TextWatcher textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                firstNameLayout.setError(null);
                lastNameLayout.setError(null);
                fatherNameLayout.setError(null);
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        };

        this.firstNameInput.addTextChangedListener(textWatcher);
        this.lastNameInput.addTextChangedListener(textWatcher);
        this.fatherNameInput.addTextChangedListener(textWatcher);
    }

    /**
     * Makes the fragment's toolbar the activity's support action bar and shows its up button,
     * whose clicks reach onOptionsItemSelected as android.R.id.home.
     */
    @Override
    public void initData() {
        ((AppCompatActivity) this.getActivity()).setSupportActionBar(toolbar);

        if (((AppCompatActivity) getActivity()).getSupportActionBar() != null) {
            ((ActionBar) ((AppCompatActivity) getActivity()).getSupportActionBar()).setDisplayHomeAsUpEnabled(true);
        }

        toolbarTitle.setTypeface(this.typeface);
    }

    @Override
    public void initListeners() {

    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Enables this fragment's options menu so the home item reaches onOptionsItemSelected().
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            this.canNavigate();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Always returns false, and acts in three ways: with no search on screen it asks MainActivity2
     * to send a CLOSE_SEARCH intent to RoutingSearchFragment; while a request is pending it does
     * nothing; otherwise it hides the progress bar and calls updateViewState(false, false), which
     * shows the search button again and sets showingResults back to false.
     */
    @Override
    public boolean canNavigate() {
        if (!this.showingResults) {
            ((MainActivity2) this.getActivity()).dispatchAction(RoutingSearchFragment.class.getName(), new Intent("CLOSE_SEARCH"));
        } else {
            if (this.searchPending) {
                return false;
            }

            progressBar.setVisibility(View.GONE);

            updateViewState(false,false);
        }
        return false;
    }

    /**
     * Reads from ixlaFen, so it is only valid after onClick has built that object.
     */
    private Map<String, String> buildSearchParams() {
        Map<String, String> params = new HashMap<>();

        // These three fixed entries select the server module, the method and the name of the
        // response wrapper; the success callback reads its data from the "res" key.
        params.put("module", "ZurichMobileV10");
        params.put("method", "getGraveYard");
        params.put("resName", "res");

        params.put("FirstName", this.ixlaFen.getFirstName());
        params.put("LastName", this.ixlaFen.getLastName());
        params.put("FatherName", this.ixlaFen.getFatherName());

        // The date fields are read through the IxlaFen getters, not sent as typed.
        params.put("DafnDateFrom", this.ixlaFen.getFormattedDafnDateFrom());
        params.put("DafnDateTo", this.ixlaFen.getFormattedDafnDateTo());

        params.put("First", this.ixlaFen.getFirst());
        params.put("Last", this.ixlaFen.getLast());
        params.put("Part", this.ixlaFen.getPart());
        params.put("Row", this.ixlaFen.getRow());
        params.put("Number", this.ixlaFen.getNumber());

        String logMessage = "createParams: %%%%%%%%%%%%%%%%%%% :: " + params.toString();

        return params;
    }

    /**
     * Both callbacks go through runOnUi because they touch views, and both clear searchPending.
     * Every path ends in showResults, with "[]" standing in for any failure, so the progress bar
     * is always hidden once an answer arrives.
     */
    private void sendSearchRequest() {
        HttpClient.requestV4Json(this.buildSearchParams(), response -> runOnUi(() -> {
            String logMessage = "doIxlaFen: &&&&&&&&&&&&&&&&&&&&&&&&& :: " + response.toString();
            this.searchPending = false;
            try {
                // getString returns the value as text, so an array comes back as its JSON text,
                // for example "[{...}]", and can then be tested by its brackets.
                String persons = response.getJSONObject("res").getJSONObject("data").getString("Persons");

                // Only text that starts with "[" and ends with "]" is handed to Gson as a list;
                // any other value is shown as no results.
                if (persons.startsWith("[") && persons.endsWith("]")) {
                    // persons object is array
                    this.showResults(persons);
                } else {
                    // persons object is NOT array!!!
                    this.showResults("[]");
                }
            } catch (JSONException e) {
                e.printStackTrace();
                this.showResults("[]");
            }
        }), error -> runOnUi(() -> {
            // On a network error the screen still leaves the loading state and shows the not-found
            // text.
            this.searchPending = false;
            this.showResults("[]");
            String errorMessage = ""+error.getMessage();
        }));
    }

    /**
     * If the fragment is no longer attached, the task is dropped, but searchPending is still
     * cleared so it cannot stay stuck at true.
     */
    private void runOnUi(Runnable task) {
        Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(task);
        } else {
            this.searchPending = false;
        }
    }

    /**
     * Sets the visibility of four views from two flags. For example, (true, true) hides the list,
     * shows the not-found text, shows the result container and hides the search button. The value
     * of isSearching is also stored in showingResults.
     */
    private void updateViewState(boolean isSearching, boolean isResultEmpty) {
        int results = isResultEmpty ? View.GONE : View.VISIBLE;
        int notFound = isResultEmpty ? View.VISIBLE : View.GONE;
        int progress = isSearching ? View.VISIBLE : View.GONE;
        int searchButton = isSearching ? View.GONE : View.VISIBLE;

        this.resultRecycler.setVisibility(results);
        this.notFoundText.setVisibility(notFound);
        this.resultContainer.setVisibility(progress);

        this.searchButton.setVisibility(searchButton);

        this.showingResults = isSearching;
    }

    private void showResults(String jsonString) {
        Type productArrayList = new TypeToken<List<Grave>>() {
        }.getType();
        // Gson turns "[]" into an empty list, which marks the result as empty below.
        ArrayList<Grave> personsResult = new Gson().fromJson(jsonString, productArrayList);

        progressBar.setVisibility(View.GONE);

        // Passing showingResults keeps the search state that onClick set. Emptiness is judged on
        // the parsed list before the filter below, so a response whose only entries are filtered
        // out still shows the list rather than the not-found text.
        updateViewState(showingResults, personsResult.size() == 0);

        for (Grave grave:personsResult) {
            // Entries whose DafnPlace is exactly "0-0-0" are not added to the list.
            if (!grave.getDafnPlace().equals("0-0-0")) {
                this.persons.add(grave);
            }
        }

        this.adapter.notifyDataSetChanged();
    }

    /**
     * Opens a dialog with the custom date picker and writes the chosen date into input only if the
     * range stays ordered; a rejected choice shows a toast and leaves the dialog open.
     */
    private void showDatePicker(String title, final TextInputEditText input) {
        final Dialog dialog = new Dialog(getContext());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(true);
        dialog.setContentView(R.layout.date_picker_dialog);

        TextView titleText = (TextView) dialog.findViewById(R.id.date_picker_dialog_text);
        titleText.setText(title);


        final DatePicker datePickerDialog = (DatePicker) dialog.findViewById(R.id.date_picker_dialog_dp);


        Button result = (Button) dialog.findViewById(R.id.date_picker_dialog_btn);
        result.setOnClickListener(view -> {
            // The field being edited decides the check: a new start date is compared with the
            // current end date, and a new end date with the current start date. The other field
            // must hold only digits and slashes, or parseInt throws.
            if (input.getId() == R.id.grave_search_bury_start_date) {
                // Dates are compared as integers with the slashes removed. For example, a start of
                // 14010101 against an end of 1400/12/29, which becomes 14001229, gives 14010101 >
                // 14001229, so the choice is rejected. Equal dates pass both checks.
                int addedDate = Integer.parseInt(datePickerDialog.formatDate("yyyymmdd"));
                int fixedDate = Integer.parseInt(endDateInput.getText().toString().trim().replace("/",""));

                if (addedDate > fixedDate) {
                    Toast.makeText(getContext(), "تاریخ شروع نمی تواند بزرگتر از تاریخ پایان باشد", Toast.LENGTH_LONG).show();
                    return;
                }
            } else {
                int addedDate = Integer.parseInt(datePickerDialog.formatDate("yyyymmdd"));
                int fixedDate = Integer.parseInt(startDateInput.getText().toString().trim().replace("/",""));

                if (addedDate < fixedDate) {
                    Toast.makeText(getContext(), "تاریخ پایان نمی تواند کوچکتر از تاریخ شروع باشد", Toast.LENGTH_LONG).show();
                    return;
                }
            }

            // The accepted date is written with slashes, the same form the comparisons above
            // expect to find in the other field.
            input.setText(datePickerDialog.formatDate("yyyy/mm/dd"));
            dialog.dismiss();
        });

        dialog.show();
    }

}
