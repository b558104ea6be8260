/*
 * Lists contacts' phone numbers as "name number" lines sorted by display name, with each number
 * shown once, and lets the user check several of them. Each click toggles that line's text in
 * selectedEntries. The options menu then turns the selection into a comma-separated list of
 * numbers, returns it in the "contacts" extra with result
 * ComposeMsgActivity.RESULT_CONTACTS_SELECTED, and finishes the activity.
 */
package com.zenletor.mmsfolder.box.ui;

import android.app.ListActivity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.Contacts;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zenletor.mmsfolder.R;

import java.util.ArrayList;
import java.util.List;

public class ContactsSelectedActivity extends ListActivity{
    /**
     * Holds line texts in click order; toggled on each click and read once when a menu item is
     * chosen.
     */
    private List<String> selectedEntries;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Queries the legacy Contacts.Phones table for all columns, ordered by display name in
        // locale order; the cursor is read to the end and closed before the list is built.
        Cursor mPhoneCursor = getContentResolver().query(Contacts.Phones.CONTENT_URI, null, null, null, Contacts.PeopleColumns.DISPLAY_NAME  + "  COLLATE LOCALIZED ASC");
        List<String> shownNumbers = new ArrayList<String>();
        selectedEntries = new ArrayList<String>();
        List<String> entries = new ArrayList<String>();
        while(mPhoneCursor.moveToNext())
        {
        	
            String number = mPhoneCursor.getString(mPhoneCursor.getColumnIndex("number"));
            // A number already seen is skipped, so when two contacts share a number only the first
            // in name order is listed.
            if(!shownNumbers.contains(number)){
            	shownNumbers.add(number);
            	entries.add(mPhoneCursor.getString(mPhoneCursor.getColumnIndex(Contacts.PeopleColumns.DISPLAY_NAME)) + " " + number);
            	
            }
            
        }
        mPhoneCursor.close();
        ListView mPhoneList = getListView();
        mPhoneList.setItemsCanFocus(false);
        mPhoneList.setFastScrollEnabled(true);
        mPhoneList.setCacheColorHint(0xFF444444);
        // Multiple-choice mode draws the check marks, while the selection itself is kept
        // separately in selectedEntries.
        mPhoneList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        ListAdapter adapter = new ArrayAdapter<String>(this, R.layout.simple_list_item_2, entries);
        mPhoneList.setAdapter(adapter);
        mPhoneList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
     	   @Override
     	   public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
     		  TextView mPhoneNumberView = (TextView)view.findViewById(R.id.text1);
     		   
     		  String entry = (String)mPhoneNumberView.getText();
     		   // Lines are unique because numbers are, so removing by text drops exactly the line
     		   // that was clicked.
     		   if(selectedEntries.contains(entry)){
     			  selectedEntries.remove(entry);
     		   }else{
     				selectedEntries.add(entry);
     			}
     		   
     	   }
     	});
    }
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The menu is cleared each time it is prepared, so the confirm item is never added twice.
        menu.clear();
        menu.add(0, 0, 0, R.string.confirm)
                .setIcon(R.drawable.ic_menu_emoticons);
        return true;
    }

    /**
     * Any menu item confirms. For "Ann Lee 555", lastIndexOf(" ") is 7, numberStart is 8 and
     * number is "555". Two picks give "555, 777, " with a trailing separator; no picks give an
     * empty string.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        StringBuilder sb = new StringBuilder("");
        String number = null;
        int numberStart =0;
        for(String entry : selectedEntries){
            // the number is the last space-separated part of "name number"
            numberStart = entry.lastIndexOf(" ") + 1;
            number = (String)entry.subSequence(numberStart, entry.length());
            sb.append(number+", ");
        }
        Intent mIntent = new Intent();
        mIntent.putExtra("contacts",sb.toString());
        setResult(ComposeMsgActivity.RESULT_CONTACTS_SELECTED, mIntent);
        finish();
        return true;
    }

    @Override
    public void onStop(){
        super.onStop();
    }



}
