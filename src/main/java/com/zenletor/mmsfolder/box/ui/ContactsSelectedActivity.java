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
    private List<String> numbers;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Rows are sorted by display name, so the first contact listed for a number keeps it.
        Cursor mPhoneCursor = getContentResolver().query(Contacts.Phones.CONTENT_URI, null, null, null, Contacts.PeopleColumns.DISPLAY_NAME  + "  COLLATE LOCALIZED ASC");
        List<String> numbers2 = new ArrayList<String>();
        numbers = new ArrayList<String>();
        numbers.clear();
        List<String> s = new ArrayList<String>();
        int i = 0;
        while(mPhoneCursor.moveToNext())
        {
        	
            String nn = mPhoneCursor.getString(mPhoneCursor.getColumnIndex("number"));
            // Skips a number already shown so each number appears once, under the first name found
            // for it.
            if(!numbers2.contains(nn)){
            	numbers2.add(nn);
            	// Each entry is "name number"; the options handler relies on the number being the
            	// text after the last space.
            	s.add(mPhoneCursor.getString(mPhoneCursor.getColumnIndex(Contacts.PeopleColumns.DISPLAY_NAME)) + " " + nn);
            	
            }
            i++;
            
        }
        mPhoneCursor.close();
        ListView mPhoneList = getListView();
        mPhoneList.setItemsCanFocus(false);
        mPhoneList.setFastScrollEnabled(true);
        mPhoneList.setCacheColorHint(0xFF444444);
        mPhoneList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        ListAdapter adapter = new ArrayAdapter<String>(this, R.layout.simple_list_item_2, s);
        mPhoneList.setAdapter(adapter);
        mPhoneList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
     	   @Override
     	   public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
     		  TextView mPhoneNumberView = (TextView)view.findViewById(R.id.text1);
     		   
     		  // Clicking toggles the entry's full "name number" text in the selection, so two
     		  // clicks deselect it.
     		  String tx = (String)mPhoneNumberView.getText();
     		   if(numbers.contains(tx)){
     			  numbers.remove(tx);
     		   }else{
     				numbers.add(tx);
     			}
     		   
     	   }
     	});
    }
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        menu.clear();
        menu.add(0, 0, 0, R.string.confirm)
                .setIcon(R.drawable.ic_menu_emoticons);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        item.getItemId();
        StringBuilder sb = new StringBuilder("");
        String number = null;
        int indexer =0;
        // Every selected number gets a trailing ", ", so the result ends with a separator and is
        // empty when nothing is chosen.
        for(String s : numbers){
            // the number is the last space-separated part of "name number"
            indexer = s.lastIndexOf(" ") + 1;
            number = (String)s.subSequence(indexer, s.length());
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
