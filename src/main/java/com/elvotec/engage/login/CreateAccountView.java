/*
 * Holds the account form and checks it. Fields are bound in onFinishInflate. When a field gains
 * focus, the field before it is checked, so errors show as the user moves down the form. The IME
 * Go action on the confirm field runs every check and calls the attached ViewListener's
 * onFormSubmit only if all pass. Clicks on the terms text are forwarded the same way. Each check
 * sets an error on the failing EditText and returns false.
 */
package com.elvotec.engage.login;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import com.elvotec.engage.R;

import java.util.regex.Pattern;

public class CreateAccountView extends ScrollView {

	public EditText firstNameEditText;
	public EditText lastNameEditText;
	public EditText passwdEditText;
	public EditText passwdConfirmEditText;
	public EditText emailEditText;
	private ViewListener listener;

	public interface ViewListener {
		void onFormSubmit();
		void onTermsAndConditionsClick();
	}
	/**
	 * The constructor the layout inflater uses. The EditText fields stay null until
	 * onFinishInflate runs.
	 */
	public CreateAccountView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	/**
	 * Must be called before the user can type or click, since the listener is called without a
	 * null check.
	 */
	public void attachListener(ViewListener listener) {
		this.listener = listener;
	}
	
	@Override
	protected void onFinishInflate() {
		// The ids must exist in the layout, or the casts and listener calls below fail.
		firstNameEditText = ((EditText)findViewById(R.id.first_name));
        lastNameEditText = ((EditText)findViewById(R.id.last_name));
        lastNameEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// Focusing last name with an empty first name puts an error on the first name
				// field.
				if( hasFocus ) {
					validateFieldNotEmpty(firstNameEditText);
				}
			}
        });
        emailEditText = ((EditText)findViewById(R.id.email));
        emailEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if( hasFocus ) {
					validateFieldNotEmpty(lastNameEditText);
				}
			}
        });
        passwdEditText = ((EditText)findViewById(R.id.password));
        passwdEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if( hasFocus ) {
					// Checks that email is not empty, then checks its format. An empty email gets
					// both errors, the format error being set last.
					validateFieldNotEmpty(emailEditText);
					validateEmail();
				}
			}
        });
        passwdConfirmEditText = ((EditText)findViewById(R.id.password_confirm));
        passwdConfirmEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if( hasFocus ) {
					// Checks the email again for emptiness and checks the password length once the
					// user moves to confirm.
					validateFieldNotEmpty(emailEditText);
					validatePasswordLength();
				}
			}
        });
        passwdConfirmEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				 boolean handled = false;
			        // Only the Go action submits, and only after isUserInputValid passes.
			        if (actionId == EditorInfo.IME_ACTION_GO) {
			            if (isUserInputValid()) {
			        		listener.onFormSubmit();
			            }
			        }
			        return handled;
			}
        });
        TextView terms = (TextView)findViewById(R.id.terms);
        terms.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				listener.onTermsAndConditionsClick();
			}
		});
	}
	
	private boolean isUserInputValid() {
        // All four emptiness checks run before the results are combined, so every empty field is
        // marked at once.
        boolean fNameEntryEmpty = !validateFieldNotEmpty(firstNameEditText);
        boolean lNameEntryEmpty = !validateFieldNotEmpty(lastNameEditText);
        boolean emailEntryEmpty = !validateFieldNotEmpty(emailEditText);
        boolean passwdEntryEmpty = !validateFieldNotEmpty(passwdEditText);
        boolean noEmptyEntries = !(fNameEntryEmpty || lNameEntryEmpty || emailEntryEmpty || passwdEntryEmpty);

        // The remaining checks short-circuit. For example, a bad email stops before the match and
        // length checks, so only the email error appears.
        return (noEmptyEntries && validateEmail() 
        						&&  validatePasswordMatch() 
        						&&  validatePasswordLength());
	}
	
	/** @return True if {@code entry} is not empty. False otherwise. */
	private boolean validateFieldNotEmpty( EditText entry )
	{
		boolean valid = false;
		
		if( entry.getText().toString().isEmpty() ) 
		{
			// The field's hint is formatted into the error text, naming the empty field.
			entry.setError( String.format( getContext().getString(R.string.error_empty_field), entry.getHint() ) );
		}
		// Passed
		else {
			valid = true;
		}
		
		return valid;
		
	}
	
	/** @return True if email is correct format. False otherwise. */
	private boolean validateEmail()
	{
		boolean valid = true;
		
		// Check for valid email
		Pattern emailPattern = Patterns.EMAIL_ADDRESS;
		// The whole text must match Android's EMAIL_ADDRESS pattern.
		if( !emailPattern.matcher( emailEditText.getText().toString() ).matches() ) 
		{
			emailEditText.setError( getContext().getString(R.string.error_invalid_email) );
			valid = false;
		}
		
		return valid;
	}
	
	/** @return True if the password text fields are the same. False otherwise.  */
	private boolean validatePasswordMatch()
	{
		boolean valid = true;
		
		// Check for same password
		if( !passwdEditText.getText().toString().equals( passwdConfirmEditText.getText().toString() ) ) 
		{
			passwdConfirmEditText.setError( getContext().getString(R.string.error_password_match) );
			valid = false;
		}
		
		return valid;
	}
	
	/** @return True if the password is at least 6 characters long. False otherwise.  */
	private boolean validatePasswordLength()
	{
		boolean valid = true;
		
		// Check for minimum password length
		if( passwdEditText.getText().length() < 6 ) 
		{
			passwdEditText.setError( getContext().getString(R.string.error_password_length) );
			valid = false;
		}
		
		return valid;
	}
}
