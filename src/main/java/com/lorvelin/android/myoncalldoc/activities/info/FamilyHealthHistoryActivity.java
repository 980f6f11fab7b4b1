/*
 * Lists family members' health details handed over by another screen. onCreate reads a parcelable
 * list out of a Bundle stored under EXTRA, fills the kin label map, and then inflates one row per
 * member into a LinearLayout. createMaps must run before fillFamilyMemberList, because each row
 * takes its kin label from the map.
 */
package com.lorvelin.android.myoncalldoc.activities.info;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorvelin.android.myoncalldoc.R;
import com.lorvelin.android.myoncalldoc.activities.BaseToolbarActivity;
import com.lorvelin.android.myoncalldoc.model.vo.FamilyMemberVO;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FamilyHealthHistoryActivity extends BaseToolbarActivity {
    /**
     * This key holds a Bundle, not the list itself. The list sits inside that Bundle under
     * "familyMembersList", which is how HealthHistoryActivity builds it.
     */
    public static final String EXTRA = "familyHealthHistoryActivity";
    private LinearLayout mFamilyMemberList;
    private List<FamilyMemberVO> mFamilyMemberData;
    /**
     * Maps kin codes from the data to display labels. A code missing from the map gives null,
     * which a TextView shows as empty text.
     */
    private Map<String, String> kinNamesMap = new HashMap<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mFamilyMemberList = (LinearLayout) findViewById(R.id.familyMembersContent);

        Bundle extras = getIntent().getBundleExtra(EXTRA);
        // The caller must put a Bundle under EXTRA that holds the list under this exact key.
        mFamilyMemberData = extras.getParcelableArrayList("familyMembersList");

        createMaps();
        fillFamilyMemberList();
    }

    @Override
    protected int getContentView() {
        return R.layout.activity_family_health_history;
    }

    private void createMaps() {
        kinNamesMap.put("father", "father");
        kinNamesMap.put("mother", "mother");
        kinNamesMap.put("sibling", "sibling");
        kinNamesMap.put("child", "child");
        kinNamesMap.put("grandmother_m", "grandmother (maternal)");
        kinNamesMap.put("grandmother_p", "grandmother (paternal)");
        kinNamesMap.put("grandfather_m", "grandfather (maternal)");
        kinNamesMap.put("grandfather_p", "grandfather (paternal)");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                super.onBackPressed();
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }

    private void fillFamilyMemberList() {
        View view;
        TextView kinField, genderField, genderLabel, ageField, problemsField;
        LayoutInflater inflater = getLayoutInflater();

        for (FamilyMemberVO familyMemberInfo : mFamilyMemberData) {
            // Passing the list as parent with attachToRoot false gives the row the list's layout
            // params without attaching it. addView below attaches it.
            view = inflater.inflate(R.layout.item_family_member_list, mFamilyMemberList, false);

            // Add values to views
            kinField = (TextView) view.findViewById(R.id.kinField);
            genderLabel = (TextView) view.findViewById(R.id.genderLabel);
            genderField = (TextView) view.findViewById(R.id.genderField);
            ageField = (TextView) view.findViewById(R.id.ageField);
            problemsField = (TextView) view.findViewById(R.id.healthProblemsField);

            kinField.setText(kinNamesMap.get(familyMemberInfo.kin));
            // The kin code of a parent or grandparent already fixes the gender, so both the gender
            // label and its value are hidden. Siblings, children and any other code show the
            // gender text.
            if (familyMemberInfo.kin.equals("mother") ||
                    familyMemberInfo.kin.equals("father") ||
                    familyMemberInfo.kin.equals("grandmother_m") ||
                    familyMemberInfo.kin.equals("grandmother_p") ||
                    familyMemberInfo.kin.equals("grandfather_m") ||
                    familyMemberInfo.kin.equals("grandfather_p")) {
                genderLabel.setVisibility(View.GONE);
                genderField.setVisibility(View.GONE);
            } else {
                genderField.setText(familyMemberInfo.gender);
            }
            ageField.setText(familyMemberInfo.age);
            problemsField.setText(familyMemberInfo.problem);

            // Add view to list
            mFamilyMemberList.addView(view);
        }
    }
}
