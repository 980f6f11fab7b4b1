/*
 * Registration step where a patient picks a provider type from a spinner. Two lists are fetched:
 * prices always come through the WebService observer path. Type names come either through the
 * observer or, for group plans, through a Retrofit callback filtered by organization. The answers
 * can arrive in any order, so each arrival clears its own map and rebuilds the spinner from both
 * maps. The chosen type id and its price are written into the shared RegistrationPatientVO.last
 * before RegistrationPatientActivity starts; Skip writes id 0 and an empty price instead.
 */
package com.lorvelin.android.myoncalldoc.activities.registration;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lorvelin.android.myoncalldoc.R;
import com.lorvelin.android.myoncalldoc.activities.BaseToolbarActivity;
import com.lorvelin.android.myoncalldoc.activities.InfoActivity;
import com.lorvelin.android.myoncalldoc.interfaces.Event;
import com.lorvelin.android.myoncalldoc.interfaces.IObserver;
import com.lorvelin.android.myoncalldoc.model.constants.RegistrationConstants;
import com.lorvelin.android.myoncalldoc.model.events.WebEvent;
import com.lorvelin.android.myoncalldoc.model.vo.RegistrationPatientVO;
import com.lorvelin.android.myoncalldoc.services.WebService;
import com.lorvelin.android.myoncalldoc.utils.ArrayUtils;
import com.lorvelin.android.myoncalldoc.utils.JSONParser;
import com.lorvelin.android.myoncalldoc.utils.ToastUtils;
import com.lorvelin.android.myoncalldoc.views.NoDefaultSpinner;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class ChooseProviderActivity extends BaseToolbarActivity implements IObserver
{
    private static final String TAG = "" + ChooseProviderActivity.class;
    private ProgressBar mProgressBar;
    private NoDefaultSpinner mSpinner;
    private TextView mNoProvidersErrorView;
    private WebService mWebService;
    /**
     * Provider type id to display name; every id must parse as an integer or the comparator throws
     * NumberFormatException.
     */
    private Map<String, String> mProviderTypesMap;
    /**
     * Provider type id to price string; an entry with price "0" is kept out of the spinner.
     */
    private Map<String, String> mProviderTypesPriceMap;
    /**
     * Zero means nothing chosen, which clickNext checks before accepting a selection.
     */
    private int mSelectedProviderType;
    
    /**
     * Maps are built in the constructor, so handleEvent and the callback can fill them whenever a
     * response lands.
     */
    public ChooseProviderActivity()
    {
        mWebService = WebService.getInstance();
        // Provider type ids are numeric strings, so sort them numerically
        this.mProviderTypesMap = new TreeMap<>(new Comparator<String>()
        {
            @Override
            public int compare(String lhs, String rhs)
            {
                // Numeric order puts "9" before "10", whereas plain string order would put "10"
                // first.
                return Integer.valueOf(lhs).compareTo(Integer.valueOf(rhs));
            }
        });
        this.mProviderTypesPriceMap = new HashMap<>();
    }
    
    @Override
    protected void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        mProgressBar = (ProgressBar) findViewById(R.id.progressBar);
        mSpinner = (NoDefaultSpinner) findViewById(R.id.providerTypesSpinner);
        // The listener is attached before any data arrives, so every later adapter change can
        // update mSelectedProviderType.
        mSpinner.setOnItemSelectedListener(createSpinnerListener());
        mNoProvidersErrorView = (TextView) findViewById(R.id.noProvidersErrorView);
        // Requests start here, and their results only come back through handleEvent or
        // mProviderTypesCallback.
        getProviderTypes();
    }
    
    @Override
    protected int getContentView()
    {
        return R.layout.activity_choose_provider;
    }
    
    @Override
    public boolean onCreateOptionsMenu(final Menu menu)
    {
        getMenuInflater().inflate(R.menu.login, menu);
        return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(final MenuItem item)
    {
        final int id = item.getItemId();
        switch(id)
        {
            case android.R.id.home:
                super.onBackPressed();
                break;
            case R.id.actionInfo:
                startInfoActivity();
                break;
            // The settings item is consumed with no action.
            case R.id.action_settings:
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        
        return true;
    }
    
    @Override
    public void handleEvent(final Event event)
    {
        if(event instanceof WebEvent)
        {
            final WebEvent webEvent = (WebEvent) event;
            
            // Clearing first means a repeated response replaces the entries instead of merging
            // with stale ones.
            if(webEvent.code.equals("providerTypesList"))
            {
                mProviderTypesMap.clear();
                JSONParser.parseProviderTypesList(webEvent.data, mProviderTypesMap);
                showSpinnerAndActivateNextButton();
            }
            else
            {
                if(webEvent.code.equals("providerTypesPriceList"))
                {
                    mProviderTypesPriceMap.clear();
                    JSONParser.parseProviderTypesPriceList(webEvent.data, mProviderTypesPriceMap);
                    // The price list alone only redraws the spinner; the progress bar and Next
                    // button wait for the type list.
                    setSpinnerContent();
                }
            }
        }
    }
    
    private void startInfoActivity()
    {
        final Intent intent = new Intent(this, InfoActivity.class);
        startActivity(intent);
    }
    
    private void showSpinnerAndActivateNextButton()
    {
        // Called from both the observer path and the Retrofit path once names are known.
        setSpinnerContent();
        mProgressBar.setVisibility(View.GONE);
        mSpinner.setVisibility(View.VISIBLE);
        ((Button) findViewById(R.id.nextButton)).setEnabled(true);
    }
    
    private void getProviderTypes()
    {
        // Prices are always requested through the observer path, whatever the plan.
        mWebService.requestProviderTypesPriceList(this);
        
        // A group plan needs RegistrationPatientVO.last.organization to be set, because its id
        // limits the types, and the answer goes to mProviderTypesCallback rather than handleEvent.
        if(RegistrationPatientVO.last.selectedPlan == RegistrationConstants.GROUP_PLAN)
        {
            mWebService.requestProviderTypesListByOrganizationId(RegistrationPatientVO.last.organization.id, mProviderTypesCallback);
        }
        else
        {
            mWebService.requestProviderTypesList(this);
        }
    }
    
    @Override
    public void onPause()
    {
        mWebService.removeObserver(this);
        super.onPause();
    }
    
    @Override
    public void onResume()
    {
        mWebService.registerObserver(this);
        super.onResume();
    }
    
    public void clickSkip(final View view)
    {
        // Skip records "no provider" as id 0 with an empty price string.
        RegistrationPatientVO.last.provider = 0;
        RegistrationPatientVO.last.providerPrice = "";
        moveToRegisterActivity();
    }
    
    public void clickNext(final View view)
    {
        if(this.mSelectedProviderType != 0)
        {
            RegistrationPatientVO.last.provider = this.mSelectedProviderType;
            // The price is looked up by the id as a string; spinner names only come from ids
            // present in the price map.
            RegistrationPatientVO.last.providerPrice = this.mProviderTypesPriceMap.get(String.valueOf(this.mSelectedProviderType));
            Log.d(TAG, "Setting provider price to: " + RegistrationPatientVO.last.providerPrice);
            moveToRegisterActivity();
        }
        else
        {
            // When loading the types failed, Next behaves like Skip instead of asking for a choice.
            if(this.mNoProvidersErrorView.getVisibility() == View.VISIBLE)
            {
                this.clickSkip(view);
            }
            else
            {
                ToastUtils.show(this, this.getResources().getText(R.string.choose_provider_type));
            }
        }
    }
    
    private void moveToRegisterActivity()
    {
        final Intent intent = new Intent(this, RegistrationPatientActivity.class);
        startActivity(intent);
    }
    
    /**
     * Example: prices {"1":"50","2":"0","3":"40"} and names {"1":"Doctor","2":"Nurse"} give only
     * "Doctor", because 2 is priced "0" and 3 has no name. The kept names are then sorted
     * alphabetically.
     */
    private void setSpinnerContent()
    {
        // Only offer provider types that have a non-zero price and a known name
        final List<String> nameList = new LinkedList<String>();
        for(final Map.Entry<String, String> entry : this.mProviderTypesPriceMap.entrySet())
        {
            if(!entry.getValue().equals("0") && this.mProviderTypesMap.get(entry.getKey()) != null)
            {
                nameList.add(this.mProviderTypesMap.get(entry.getKey()));
            }
        }
        Collections.sort(nameList);
        final ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, nameList);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        this.mSpinner.setAdapter(dataAdapter);
        // A new adapter resets the spinner, so an earlier choice is searched for by name and
        // reselected. The loop does not stop at the first match, so with duplicate names the last
        // one wins.
        if(this.mSelectedProviderType != 0)
        {
            for(int position = 0; position < this.mSpinner.getCount(); ++position)
            {
                if(this.mSpinner.getItemAtPosition(position).equals(this.mProviderTypesMap.get(String.valueOf(this.mSelectedProviderType))))
                {
                    this.mSpinner.setSelection(position);
                }
            }
        }
    }
    
    private void setSelectedProviderTypeFromSpinner()
    {
        final String providerTypeName = this.mSpinner.getSelectedItem().toString();
        // A name not in the type map leaves the previous selection unchanged.
        if(this.mProviderTypesMap.containsValue(providerTypeName))
        {
            // ArrayUtils.getKeyByValue turns the name back into its id string, which is then
            // parsed to an int.
            this.mSelectedProviderType = Integer.parseInt(ArrayUtils.getKeyByValue(this.mProviderTypesMap, providerTypeName));
        }
    }
    
    private AdapterView.OnItemSelectedListener createSpinnerListener()
    {
        return new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(final AdapterView<?> adapterView, final View view, final int position, final long id)
            {
                setSelectedProviderTypeFromSpinner();
            }
            
            @Override
            public void onNothingSelected(final AdapterView<?> adapterView)
            {
            }
        };
    }
    
    /**
     * Used only for group plans. On success it fills the type map like the observer path does. On
     * failure it shows the error view and enables Next, which then behaves like Skip.
     */
    private Callback<Map<String, String>> mProviderTypesCallback = new Callback<Map<String, String>>()
    {
        @Override
        public void success(Map<String, String> providerTypes, Response response)
        {
            mProviderTypesMap.clear();
            mProviderTypesMap.putAll(providerTypes);
            showSpinnerAndActivateNextButton();
        }
        
        @Override
        public void failure(RetrofitError retrofitError)
        {
            mProgressBar.setVisibility(View.GONE);
            mNoProvidersErrorView.setVisibility(View.VISIBLE);
            ((Button) findViewById(R.id.nextButton)).setEnabled(true);
        }
    };
}
