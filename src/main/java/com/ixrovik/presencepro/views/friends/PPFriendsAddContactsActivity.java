/*
 * Lets the user pick device contacts and invite them as friends. initViews builds a filterable
 * contact list, a search field and two done buttons. The search field's watcher and the filter
 * callback switch between the list, a header, a cancel row and a message text. Submitting sends
 * the checked contacts that have an email to the server through FriendManager. The success
 * callback then opens an SMS invite for each checked contact that has only a phone number, clears
 * the checks and closes. The server handler and an SMS result receiver are registered in onResume
 * and removed in onPause, so each registration has one matching removal.
 */
package com.ixrovik.presencepro.views.friends;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ixrovik.presencepro.adapters.AddContactsAdapter;
import com.ixrovik.presencepro.util.Logger;
import com.ixrovik.protectedpro.R;
import com.ixrovik.virtuoso.callbacks.ResponseListener;
import com.ixrovik.virtuoso.handler.ResponseHandler;
import com.ixrovik.virtuoso.manager.ContactManager;
import com.ixrovik.virtuoso.manager.FriendManager;
import com.ixrovik.virtuoso.manager.UserSessionManager;
import com.ixrovik.virtuoso.models.PPContactModel;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements ResponseListener so that server results for requests made under logTag come back to
 * onSuccess and onFailure through commHandler.
 */
public class PPFriendsAddContactsActivity extends Activity implements ResponseListener
{
    private static final String logTag = PPFriendsAddContactsActivity.class.getSimpleName( );
    private final FriendManager serverClient = FriendManager.getInstance( );
    private final ContactManager contactStore = ContactManager.getInstance( );
    /**
     * Wraps this activity as the listener. onResume registers it with the friend manager under
     * logTag, and that registration is how add-friends results reach the callbacks below.
     */
    private final ResponseHandler commHandler = new ResponseHandler( this );
    // UI element references
    private Context context;
    private EditText nameField = null;
    private TextView headerText = null;
    private TextView allAddedText = null;
    private ListView contactList = null;
    public Button footerDoneButton = null;
    public Button doneButton = null;
    private RelativeLayout cancelLayout = null;
    // adapter
    private AddContactsAdapter contactAdapter = null;
    /**
     * Static, so every instance of this screen shares it. onPause zeroes it and onResume reloads
     * it from the adapter. The text watcher and the cancel handler read it to choose between the
     * list and a message.
     */
    private static int contactCount = 0;
    /**
     * Set when the add-friends request succeeds. submitInvites reads it to skip the email step and
     * go straight to phone invites, so the second call made from onSuccess does not send the
     * request again.
     */
    private boolean friendsAdded = false;
    // SMS
    private static String SMS_SEND_ACTION = "SMS_SEND_ACTIOIN";
    /**
     * Built on the first sendSms call and reused for every later message from this screen
     * instance.
     */
    private StringBuilder smsBody = null;
    private SMSReceiver smsReceiver;
    /**
     * Set by the first matching SMS broadcast. Later broadcasts return early, so at most one toast
     * appears per activity instance.
     */
    private boolean smsHandled = false;
    /**
     * Set by submitInvites. initViews uses it to choose the all-added message over the empty-list
     * message when there are no contacts.
     */
    private boolean doneClicked = false;

    @Override
    protected void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );
        // requestWindowFeature has to run before setContentView, because Android rejects window
        // features requested after content is added.
        requestWindowFeature( Window.FEATURE_NO_TITLE );
        setContentView( R.layout.friends_add_contacts );

        context = this;

        initViews( );
    }

    public void initViews( )
    {
        nameField = (EditText) findViewById( R.id.et_name );
        cancelLayout = (RelativeLayout) findViewById( R.id.layout_cancel );
        // The cancel row starts hidden and is shown only while the name field holds text.
        cancelLayout.setVisibility( View.GONE );

        headerText = (TextView) findViewById( R.id.tv_header );
        allAddedText = (TextView) findViewById( R.id.tv_all_added_contact );
        contactList = (ListView) findViewById( R.id.lv_contacts );
        doneButton = (Button) findViewById( R.id.btn_done );
        cancelLayout = (RelativeLayout) findViewById( R.id.layout_cancel );

        LayoutInflater inflater = getLayoutInflater( );
        View footerView = inflater.inflate( R.layout.friends_add_done_footer, null );
        // The footer is added before setAdapter, which older Android releases require for a
        // ListView that has footers.
        contactList.addFooterView( footerView );
        // Looked up after the footer is attached to the list. Both done buttons share
        // clickListener, which tells them apart by view id.
        footerDoneButton = (Button) findViewById( R.id.btn_done2 );

        doneButton.setOnClickListener( clickListener );
        footerDoneButton.setOnClickListener( clickListener );
        cancelLayout.setOnClickListener( clickListener );

        contactAdapter = new AddContactsAdapter( context, R.layout.friends_add_contacts_row );
        contactList.setAdapter( contactAdapter );
        // Seeds the shared count. With zero contacts, the header and list are hidden and the
        // message text takes their place.
        contactCount = contactAdapter.getCount( );

        if ( contactCount > 0 )
        {
            contactList.setVisibility( View.VISIBLE );
        }
        else
        {
            headerText.setVisibility( View.GONE );
            contactList.setVisibility( View.GONE );
            allAddedText.setVisibility( View.VISIBLE );

            if ( doneClicked )
                allAddedText.setText( getResources( ).getString( R.string.contacts_all_added ) );
            else
                allAddedText.setText( getResources( ).getString( R.string.contact_empty ) );

        }

        nameField.addTextChangedListener( new TextWatcher( )
        {
            @Override
            public void onTextChanged( final CharSequence s, int start, int before, int count )
            {
                // Empty text hides the cancel row and shows the header and list whatever the count
                // is. The filter callback below may then change that.
                if ( s == null || s.length( ) == 0 )
                {
                    cancelLayout.setVisibility( View.GONE );

                    headerText.setVisibility( View.VISIBLE );

                    contactList.setVisibility( View.VISIBLE );
                }
                else
                {
                    cancelLayout.setVisibility( View.VISIBLE );

                    // When there are no contacts, any typed text shows the cannot-find message
                    // instead of a list.
                    if ( contactCount > 0 )
                        contactList.setVisibility( View.VISIBLE );
                    else
                    {
                        allAddedText.setVisibility( View.VISIBLE );

                        allAddedText.setText( getResources( ).getString( R.string.cannot_find_contact ) );

                        headerText.setVisibility( View.GONE );
                    }
                }

                // The filter runs asynchronously, and onFilterComplete then overrides the
                // visibility chosen above. s is final so the callback can read the text it was
                // started with.
                contactAdapter.getFilter( ).filter( s.toString( ), new Filter.FilterListener( )
                {
                @Override
                public void onFilterComplete( int filteredCount )
                {
                // There are three outcomes. Matches show the header and list and hide the message.
                // No match with text hides the header and list and leaves the message as set
                // earlier. Empty text restores the default layout, the same way the cancel handler
                // does.
                if ( contactAdapter.hasResults( ) )
                {
                    headerText.setVisibility( View.VISIBLE );

                    contactList.setVisibility( View.VISIBLE );

                    allAddedText.setVisibility( View.GONE );
                }
                else if ( s != null && s.length( ) != 0 )
                {
                    headerText.setVisibility( View.GONE );

                    contactList.setVisibility( View.GONE );
                }
                else
                {
                    cancelLayout.setVisibility( View.GONE );

                    headerText.setVisibility( View.VISIBLE );

                    if ( contactCount > 0 )
                        contactList.setVisibility( View.VISIBLE );
                    else
                    {
                        allAddedText.setVisibility( View.VISIBLE );

                        allAddedText.setText( getResources( ).getString( R.string.contacts_all_added ) );

                        headerText.setVisibility( View.GONE );
                    }

                }
                }
                } );
            }

            @Override
            public void beforeTextChanged( CharSequence s, int start, int count, int after )
            {
            }

            @Override
            public void afterTextChanged( Editable s )
            {
            }
        } );
    }

    private OnClickListener clickListener = new OnClickListener()
    {
        @Override
        public void onClick( View v )
        {
            switch ( v.getId( ) )
            {
                case R.id.btn_done:
                    // Both done buttons are disabled before anything is sent so that repeated taps
                    // cannot start a second request. onFailure for the add-friends request turns
                    // them back on.
                    footerDoneButton.setClickable( false );
                    doneButton.setClickable( false );

                    // done button clicked on actionbar
                    if ( doneButton.getText( ).toString( ).equals( getString( R.string.button_done ) ) )
                        submitInvites();
                    else
                        finish( );

                    break;
                case R.id.btn_done2:
                    //done button clicked on footer
                    footerDoneButton.setClickable( false );
                    doneButton.setClickable( false );

                    // The footer button always submits, whatever the top button's label is.
                    submitInvites( );

                    break;
                case R.id.layout_cancel:
                    // Clearing the text fires the watcher, which hides the cancel row and reruns
                    // the filter with an empty query. The branches below then set the layout from
                    // contactCount.
                    nameField.setText( "" );

                    if ( contactCount > 0 )
                    {
                        headerText.setVisibility( View.VISIBLE );

                        contactList.setVisibility( View.VISIBLE );

                        headerText.setVisibility( View.VISIBLE );
                    }
                    else
                    {
                        allAddedText.setVisibility( View.VISIBLE );

                        allAddedText.setText( getResources( ).getString( R.string.contacts_all_added ) );

                        headerText.setVisibility( View.GONE );
                    }

                    break;
            }
        }
    };

    @Override
    public void onBackPressed( )
    {
        super.onBackPressed( );

        finish( );
    }

    @Override
    protected void onResume( )
    {
        super.onResume( );

        // register server communication handler with server client
        serverClient.registerHandler( commHandler, logTag );

        // refresh the contact count
        contactCount = contactAdapter.getCount( );

        // set up SMS
        IntentFilter smsFilter = new IntentFilter( SMS_SEND_ACTION );
        // The receiver is created once and reused across resume cycles. Each onResume registers it
        // and each onPause unregisters it, which keeps the two calls paired.
        if ( smsReceiver == null )
        {
            smsReceiver = new SMSReceiver( );
        }
        registerReceiver( smsReceiver, smsFilter );
    }

    @Override
    protected void onPause( )
    {
        super.onPause( );
        // unregister server communication handler with server client
        serverClient.unregisterHandler( logTag );
        // Zeroed while paused. onResume reloads it from the adapter before the screen shows
        // again.
        contactCount = 0;
        //unRegister SMS listener
        unregisterReceiver( smsReceiver );
    }

    /**
     * Sets the top label to the done text, which makes the top button submit. The footer button is
     * shown only if at least one adapter contact is checked. For example, with five contacts and
     * only the third checked, the loop stops at the third and the footer becomes visible. A null
     * list leaves the footer as it was.
     */
    public void refreshButtons( )
    {
        doneButton.setText( R.string.button_done );

        boolean isChecked = false;
        List<PPContactModel> contactList = contactAdapter.getContacts( );
        if ( contactList != null )
        {
            for ( PPContactModel contact : contactList )
            {
                if ( contact.bChecked )
                {
                    isChecked = true;
                    break;
                }
            }

            // done button
            if ( isChecked )
                footerDoneButton.setVisibility( View.VISIBLE );
            else
                footerDoneButton.setVisibility( View.GONE );
        }
    }

    // ************************************************************************************************
    // Communication Routines
    // ************************************************************************************************
    private void inviteByEmail( )
    {
        List<String> emailList = new ArrayList<String>( );

        // create the email list
        List<PPContactModel> contactList = contactStore.getContacts( false );
        for ( PPContactModel contact : contactList )
        {
            // if checked and has an email add to request
            if ( contact.bChecked && !contact.sEmail.isEmpty( ) )
                emailList.add( contact.sEmail );
        }

        // if we have a list, send it
        if ( emailList.size() > 0 )
            serverClient.addFriends( logTag, emailList );
        else
            inviteByPhone();
    }

    @SuppressWarnings("deprecation")
    private void sendSms( String phone )
    {
        // The body is the prefix string followed by the signed-in user's email, built once and
        // shared by every message.
        if ( this.smsBody == null )
        {
            this.smsBody = new StringBuilder( );
            this.smsBody.append( getString( R.string.friends_SMS_body_prefix ) );
            this.smsBody.append( UserSessionManager.getInstance( ).getUserInfo( ).sUserEmail );
        }

        // ACTION_SENDTO with an smsto: URI opens a messaging app with the number and body filled
        // in. startActivity returns without any result, so sending is left to the user in that
        // app.
        String uri = "smsto:" + phone;
        Intent smsIntent = new Intent( Intent.ACTION_SENDTO, Uri.parse( uri ) );
        smsIntent.putExtra( "sms_body", smsBody.toString( ) );
        startActivity( smsIntent );
    }

    private void inviteByPhone( )
    {
        // create the phone list
        List<PPContactModel> contactList = contactStore.getContacts( false );
        for ( PPContactModel contact : contactList )
        {
            // if checked and has an phone but no email,  add to request
            if ( contact.bChecked && contact.sEmail.isEmpty() && !contact.sPhone.isEmpty() )
                sendSms( contact.sPhone );
        }

        // Checks are cleared after the invites so that the next visit starts with nothing
        // selected.
        contactStore.uncheckAll( );

        this.finish( );
    }

    private void submitInvites()
    {
        // remember that the invites were submitted
        doneClicked = true;
        
        // On the first submit friendsAdded is false, so the email path runs. After the server
        // confirms, it is true and the phone path runs.
        if ( !friendsAdded )
            inviteByEmail();
        else
            inviteByPhone();
    }

    // ************************************************************************************************
    // Service Interface stuff here
    // ************************************************************************************************
    /*
     * 
     * Implementations of ResponseListener interface methods
     */
    @Override
    public void onSuccess( int requestType, int param1, int param2, Object data, String id )
    {
        switch ( requestType )
        {

            // REQ_POST_ADD_FRIENDS
            case 290:

                // The flag is set before submitInvites, so that call goes to inviteByPhone, which
                // sends the SMS invites, clears the checks and finishes. The finish call that
                // follows repeats that close.
                friendsAdded = true;
                submitInvites();
                footerDoneButton.setVisibility(View.GONE);
                this.finish( );
                Logger.debug( logTag, "REQ_POST_ADD_FRIENDS SUCCESS" );
                break;



            default:

                Logger.error( logTag, "Unknown message in FRIENDS ADD CONTACT server communications handler." );
        }
    }

    @Override
    public void onFailure( int requestType, int param1, int param2, Object data, String id )
    {
        switch ( requestType )
        {

            // REQ_POST_ADD_FRIENDS
            case 290:

                // reset Done clickable status
                footerDoneButton.setClickable( true );
                // Turning both done buttons back on lets the user try the submit again after a
                // failed request.
                doneButton.setClickable( true );
                Logger.error( logTag, "REQ_POST_ADD_FRIENDS ERROR" );
                break;

            default:

                Logger.error( logTag, "Unknown message in FRIENDS ADD CONTACT server communications handler." );
        }
    }

    // Broadcast receiver for receiving status of SMS results
    public class SMSReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive( Context context, Intent intent )
        {
            String action = intent.getAction();
            if ( action.equals( SMS_SEND_ACTION ) )
            {
                if ( smsHandled )
                    return;
                else
                    smsHandled = true;

                try
                {
                    // getResultCode is the result the broadcast's sender set. Any value other than
                    // RESULT_OK shows the failure toast.
                    if ( getResultCode() != Activity.RESULT_OK )
                        Toast.makeText( getApplicationContext( ),
                                getString( R.string.friends_send_sms_failed ),
                                Toast.LENGTH_LONG ).show( );
                    else
                        Toast.makeText( getApplicationContext( ),
                                getString( R.string.friends_send_sms_success ),
                                Toast.LENGTH_LONG ).show( );
                }
                catch (Exception ex)
                {
                    // Any exception is caught here and no toast is shown. smsHandled is already
                    // true, so later broadcasts stay silent as well.
                    ex.getStackTrace();
                }

            }
        }

    }


}
