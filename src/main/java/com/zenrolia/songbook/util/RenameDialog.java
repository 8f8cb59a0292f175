/*
 * Asks the user for a new name in an alert dialog with one text field, prefilled with the current
 * value and fully selected. When OK is pressed and the text is not blank, it passes the old value
 * and the new text to the listener.
 */
package com.zenrolia.songbook.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

public class RenameDialog {
	
	public interface OnRenameListener {
		boolean rename(String oldFileName, String newFileName);
	}
	
	public static void show(Context context, String title, String message, final String value, final OnRenameListener renameListener) {
        AlertDialog.Builder alert = new AlertDialog.Builder(context);
        alert.setTitle(title).setMessage(message);

        // Set an EditText view to get user input 
        final EditText valueinput = new EditText(context);
        // Plain text that capitalizes the first letter of each word.
        valueinput.setInputType(EditorInfo.TYPE_CLASS_TEXT | EditorInfo.TYPE_TEXT_FLAG_CAP_WORDS);
        
        valueinput.setText(value);
        valueinput.selectAll();
        alert.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int whichButton) {
        	// ignore empty names
        	 if(valueinput.getText().toString().trim().length()==0)  return;
        	 renameListener.rename(value,valueinput.getText().toString());
        	}
        });

        AlertDialog ad = alert.create();
        int  p = Util.dp(context, 10);
        // Pads the field by 10 dp on each side.
        ad.setView(valueinput,p,p,p,p);
        ad.show();
        // Focus is requested after show so the field is ready for typing.
        valueinput.requestFocus();
	}

	

}
