/*
 * Screen that asks for a user name and a registration key, and stores the key once Register
 * accepts it. On creation it checks for a saved account name. If there is none, Play services are
 * available and fewer than three choosers have been launched, it opens the system account chooser.
 * Otherwise it fills the user field at once. onActivityResult refills the field after an account
 * is picked, or closes the screen if the chooser returns any other result. The OK button stores a
 * typed name only when no account name exists, then stores the key and finishes, or shows a
 * message naming the rejected key and user.
 */
package com.zenrolia.songbook;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.zenrolia.songbook.util.Prefs;
import com.zenrolia.util.Register;

public class RegisterActivity extends Activity
{
  final private int GOOGLE_ACCOUNT_REQUEST = 1;
  /**
   * Static, so the count lasts across new instances of this screen in the same process and caps
   * the automatic chooser launches at three.
   */
  static int accountRequestCount = 0;
  
  @Override public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.register);
       
    final TextView user = (TextView) this.findViewById(R.id.user);
        
    final String uname = Register.getAccountName(this);
    
    // The counter is raised before launching, so after three chooser attempts the screen falls
    // through to updateUserField even without an account.
    if (uname.length() == 0 && hasGoogleAccount() && accountRequestCount < 3)
    {
      accountRequestCount++;
      requestGoogleAccount();
    } else      
      updateUserField();
       
    final TextView key = (TextView) this.findViewById(R.id.key);  
    
    if (user.getText().length() != 0)
      key.requestFocus();
    
    final Button okButton = (Button) this.findViewById(R.id.okButton);
    okButton.setOnClickListener(new View.OnClickListener() 
    {
      public void onClick(View v) 
      {
        final String enteredKey = key.getText().toString();
        String savedUser = Register.getAccountName(RegisterActivity.this);
        // An account name, when present, wins over whatever is in the field; the field is reset to
        // it so the error message and the display agree.
        if (savedUser.length() == 0)
        {
          savedUser = user.getText().toString();
          Prefs.setUserName(RegisterActivity.this, savedUser);
        } else
          user.setText(savedUser);
        
        // The key is stored only after Register validates it with this context; a rejected key
        // leaves the saved key unchanged.
        if (Register.isKeyValid(enteredKey, RegisterActivity.this))
        {   
          Prefs.setRegKey(RegisterActivity.this, enteredKey);
          Toast.makeText(RegisterActivity.this, R.string.registerThanks, Toast.LENGTH_SHORT).show();
          finish();
        } else
          Toast.makeText(RegisterActivity.this, getString(R.string.registerWrong, enteredKey, savedUser), Toast.LENGTH_SHORT).show();
      }      
    }); 
  }
  
  boolean hasGoogleAccount()
  {
    return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this) == ConnectionResult.SUCCESS;
  }
  
  void requestGoogleAccount()
  {
    AccountManager.get(this);
    // The chooser is limited to accounts of type com.google; the result comes back in
    // onActivityResult under GOOGLE_ACCOUNT_REQUEST.
    startActivityForResult(AccountManager.newChooseAccountIntent(null, null, new String[] { "com.google" }, null, null, null, null), GOOGLE_ACCOUNT_REQUEST);          
  }
    
  @Override protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    if (requestCode == GOOGLE_ACCOUNT_REQUEST)
    {
      if(resultCode == Activity.RESULT_OK) 
      {
        Log.v(this.getClass().getSimpleName(), "account request " + data);        
        updateUserField();
      } else
        finish();
    }    
    super.onActivityResult(requestCode, resultCode, data);
  }
  
  void updateUserField()
  {
    final TextView user = (TextView) this.findViewById(R.id.user);
    final String uname = Register.getAccountName(this);
    user.setText(uname);
    // With an account name the field gets TYPE_NULL, so no keyboard input is offered; with none it
    // becomes plain editable text preloaded with the name saved in Prefs.
    if (uname.length() != 0)
      user.setInputType(InputType.TYPE_NULL);      
    else
    {
      user.setInputType(InputType.TYPE_CLASS_TEXT);
      user.setText(Prefs.getUserName(this));
    }   
  }
}
