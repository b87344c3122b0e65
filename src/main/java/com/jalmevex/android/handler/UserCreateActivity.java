/*
 * Creates a new user account on the server from a form. onCreate starts a background load of all
 * known users into the users list, and only after it succeeds are the title set and the create
 * button wired. Each click builds a fresh User from the fields and runs the checks in a fixed
 * order, showing only the first failure and focusing its field. When all checks pass, a second
 * task creates the user on the server, saves the returned user locally and opens the main screen
 * with a message naming the login and the new id.
 */
package com.jalmevex.android.handler;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.jalmevex.android.R;
import com.jalmevex.android.misc.AsyncRedmineTask;
import com.jalmevex.android.ta.beans.User;
import com.jalmevex.android.util.Util;

import java.util.List;

public class UserCreateActivity extends RedmineActivity
{
    /**
     * Rebuilt by mapFormToUser on every click, then replaced by the user the server returns after
     * a successful create.
     */
    private User user;
    /**
     * A snapshot of users taken once at load and used only for the duplicate-login check; users
     * added later are not in it.
     */
    private List<User> users;

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.usercreate);

        callbackSynchronize();
    }

    // LoadRedmine
    @Override
    public void callbackSynchronize()
    {
        AsyncRedmineTask ayncLoadRedmine =
                new AsyncRedmineTask(this, AsyncRedmineTask.BarText.LOAD, AsyncRedmineTask.BarOps.CANCELABLE_FINSH_ACTIVITY)
                {
                    protected Object doInBackground(Object... arg0)
                    {
                        try
                        {
                            users = UserCreateActivity.this.getContext().getUsers();
                        }
                        catch (Exception ex)
                        {
                            setException(ex);
                        }

                        return null;
                    }

                    protected void onPostExecute()
                    {
                        // If getUsers throws, initForm is skipped, so the create button never gets
                        // a listener and the users list is never read while unset.
                        if (!isException())
                        {
                            String title = UserCreateActivity.this.getResources().getString(R.string.usercreate);
                            TextView titleView = findViewById(R.id.titletext);
                            titleView.setText(title);

                            initForm();
                        }
                    }
                };
        ayncLoadRedmine.execute();
    }

    private void initForm()
    {
        Button button = findViewById(R.id.createUser);
        button.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                try
                {
                    mapFormToUser();

                    EditText passwordVerifyInput = findViewById(R.id.password_verify);

                    // check if username exists
                    boolean userNameExists = false;

                    // The login match uses String.equals, so it is exact and case-sensitive:
                    // "Admin" and "admin" count as different. This check runs before the
                    // empty-field checks, so it is reported first even when other fields are
                    // empty.
                    for (User userExists : users)
                    {
                        if (user.getLogin().equals(userExists.getLogin()))
                        {
                            userNameExists = true;
                            break;
                        }
                    }

                    if (userNameExists)
                    {
                        Toast.makeText(UserCreateActivity.this,
                                       String.format(UserCreateActivity.this.getResources().getString(R.string.user_name_allready_exists),
                                                     user.getLogin()), Toast.LENGTH_LONG).show();

                        ((EditText) findViewById(R.id.loginname)).requestFocus();
                    }
                    else if (user.getFirstName().isEmpty())
                    {
                        // The empty checks run on trimmed values, so a field holding only spaces
                        // counts as empty.
                        Util.makeToastForMissingFieldEntries(UserCreateActivity.this,
                                                             UserCreateActivity.this.getResources().getString(R.string.firstname));
                        ((EditText) findViewById(R.id.firstname)).requestFocus();
                    }
                    else if (user.getLastName().isEmpty())
                    {
                        Util.makeToastForMissingFieldEntries(UserCreateActivity.this,
                                                             UserCreateActivity.this.getResources().getString(R.string.lastname));
                        ((EditText) findViewById(R.id.lastname)).requestFocus();
                    }
                    else if (user.getMail().isEmpty())
                    {
                        Util.makeToastForMissingFieldEntries(UserCreateActivity.this,
                                                             UserCreateActivity.this.getResources().getString(R.string.email));
                        ((EditText) findViewById(R.id.email)).requestFocus();
                    }
                    else if (user.getLogin().isEmpty())
                    {
                        Util.makeToastForMissingFieldEntries(UserCreateActivity.this,
                                                             UserCreateActivity.this.getResources().getString(R.string.loginname));
                        ((EditText) findViewById(R.id.loginname)).requestFocus();
                    }
                    else if (user.getPassword().length() < 4)
                    {
                        // The length counts every character typed, spaces and symbols included.
                        Toast.makeText(UserCreateActivity.this,
                                       UserCreateActivity.this.getResources().getString(R.string.password_essentials), Toast.LENGTH_LONG).show();
                        ((EditText) findViewById(R.id.password)).requestFocus();
                    }
                    else if (!user.getPassword().equals(passwordVerifyInput.getText().toString()))
                    {
                        // passwords do not match
                        Toast.makeText(UserCreateActivity.this,
                                       UserCreateActivity.this.getResources().getString(R.string.password_verification), Toast.LENGTH_LONG).show();

                        ((EditText) findViewById(R.id.password)).requestFocus();
                    }
                    else
                    {
                        // Reached only when every check passes: for example, password "abc" (3
                        // characters) stops at the length check, while "abcd" typed the same way
                        // in both fields gets here.
                        AsyncRedmineTask asyncRedmine =
                                new AsyncRedmineTask(UserCreateActivity.this, AsyncRedmineTask.BarText.SAVE, AsyncRedmineTask.BarOps.NOT_CANCELABLE)
                                {

                                    protected Object doInBackground(Object... arg0)
                                    {
                                        try
                                        {
                                            // The user returned by the server replaces the form
                                            // copy, so the local save and the success message use
                                            // the server's id.
                                            user = UserCreateActivity.this.getContext().getRedmineManager().createUser(user);
                                            UserCreateActivity.this.getContext().getDatabaseManager().saveUser(user, true);
                                        }
                                        catch (Exception ex)
                                        {
                                            setException(ex);
                                        }

                                        return null;
                                    }

                                    protected void onPostExecute()
                                    {
                                        if (!isException())
                                        {
                                            // refresh after create
                                            Intent myIntent = new Intent(UserCreateActivity.this, MainActivity.class);
                                            // The message format receives the login and then the
                                            // id, both as strings.
                                            myIntent.putExtra("statusMessage",
                                                              String.format(getResources().getString(R.string.user_has_been_created),
                                                                            user.getLogin(), String.valueOf(user.getId())));
                                            // The main screen is started on top; this activity
                                            // does not finish itself here.
                                            startActivity(myIntent);
                                        }
                                    }

                                };

                        asyncRedmine.execute();
                    }
                }
                catch (Exception ex)
                {
                    // Exceptions thrown while mapping or checking end up here; exceptions inside
                    // the save task are kept by setException instead.
                    handleRedmineConnectException(ex);
                }
            }
        });
    }

    /**
     * Builds a new User on each call, so values from an earlier click never carry over. Name, mail
     * and login are trimmed, so " jo " becomes "jo", while the password is kept exactly as typed.
     */
    private void mapFormToUser()
    {
        user = new User();

        EditText firstnameInput = findViewById(R.id.firstname);
        String firstName = firstnameInput.getText().toString().trim();
        user.setFirstName(firstName.trim());

        EditText lastnametInput = findViewById(R.id.lastname);
        String lastname = lastnametInput.getText().toString().trim();
        user.setLastName(lastname.trim());

        EditText emailInput = findViewById(R.id.email);
        String email = emailInput.getText().toString().trim();
        user.setMail(email.trim());

        EditText loginnameInput = findViewById(R.id.loginname);
        String loginname = loginnameInput.getText().toString().trim();
        user.setLogin(loginname.trim());

        EditText passwordInput = findViewById(R.id.password);
        String password = passwordInput.getText().toString();
        // Taken as typed, spaces and symbols included, as the verify field is compared.
        user.setPassword(password);
    }

    @Override
    public boolean isNetrequired()
    {
        return true;
    }
}
