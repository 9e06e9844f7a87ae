/*
 * Lets the user invite friends by typing email addresses. Each edit tests the text against
 * Android's email pattern. A valid address that is not the user's own, not a current friend and
 * not already pending starts a server lookup and shows a prospect row. Tapping the row's checkbox
 * moves the address into the pending list held by the adapter. Done sends every pending address in
 * one add-friends request, and success clears the list and closes the screen. Results from both
 * UserSessionManager and FriendManager arrive through one ResponseHandler, registered in onResume
 * and removed in onPause.
 */
package com.ixrovik.presencepro.views.friends;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ixrovik.presencepro.PPApp;
import com.ixrovik.presencepro.adapters.AddSearchAdapter;
import com.ixrovik.presencepro.util.Logger;
import com.ixrovik.protectedpro.R;
import com.ixrovik.virtuoso.callbacks.ResponseListener;
import com.ixrovik.virtuoso.handler.ResponseHandler;
import com.ixrovik.virtuoso.manager.FriendManager;
import com.ixrovik.virtuoso.manager.UserSessionManager;

import java.util.ArrayList;
import java.util.List;

public class PPFriendsAddSearchActivity extends Activity implements ResponseListener
{
    private static final String logTag = PPFriendsAddSearchActivity.class.getSimpleName();
    /**
     * One handler is registered with both managers under the same tag, so onSuccess and onFailure
     * receive request types from either of them.
     */
    private final ResponseHandler commHandler = new ResponseHandler( this );
    private UserSessionManager userSessionManager = UserSessionManager.getInstance();
    private FriendManager friendManager = FriendManager.getInstance();
    // UI element references
    private Context context;
    private EditText searchField = null;
    private RelativeLayout cancelLayout = null;
    private TextView prospectHeader = null;
    private RelativeLayout prospectLayout = null;
    private CheckBox prospectCheckBox = null;
    private TextView emailText = null;
    private TextView statusText = null;
    public TextView inviteHeader = null;
    private ListView inviteList = null;
    public Button footerDoneButton = null;
    public Button doneButton = null;
    // adapter
    private AddSearchAdapter inviteAdapter = null;

    // ************************************************************************************************
    // Override Routines
    // ************************************************************************************************
    @Override
    protected void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );
        requestWindowFeature( Window.FEATURE_NO_TITLE );
        setContentView( R.layout.friends_add_search );

        context = this;

        initViews( );
    }

    public void initViews( )
    {
        searchField = (EditText) findViewById( R.id.et_search );
        cancelLayout = (RelativeLayout) findViewById( R.id.layout_cancel );
        cancelLayout.setVisibility( View.GONE );

        prospectHeader = (TextView) findViewById( R.id.tv_prospect_header );
        prospectLayout = (RelativeLayout) findViewById( R.id.rl_prospect );
        prospectCheckBox = (CheckBox) findViewById( R.id.cb_prospect );
        emailText = (TextView) findViewById( R.id.tv_email );
        statusText = (TextView) findViewById( R.id.tv_status );

        inviteHeader = (TextView) findViewById( R.id.tv_invite_header );
        inviteList = (ListView) findViewById( R.id.lv_invites );

        doneButton = (Button) findViewById( R.id.btn_done );

        LayoutInflater inflater = getLayoutInflater();
        View footerView = inflater.inflate( R.layout.friends_add_done_footer, null );
        inviteList.addFooterView( footerView );
        // Looked up after the footer is attached. It stays visible only while addresses are
        // pending.
        footerDoneButton = (Button) findViewById( R.id.btn_done2 );

        searchField.addTextChangedListener( new TextWatcher()
        {
            @Override
            public void onTextChanged( CharSequence s, int start, int before, int count )
            {
                // The cancel row tracks whether the field has any text, separately from whether
                // the text is a valid address.
                if ( s == null || s.length( ) == 0 )
                    cancelLayout.setVisibility( View.GONE );
                else
                    cancelLayout.setVisibility( View.VISIBLE );

                // The pattern is tested on every keystroke. While an address is being typed, each
                // intermediate text that already matches starts its own server lookup.
                if ( isValidEmail( s ) )
                {
                    String emailAddress = searchField.getText( ).toString( ).trim( );
                    
                    // prevent from going any further if it is already a friend
                    if ( isAlreadyAdded( emailAddress ) )
                    {
                        prospectHeader.setVisibility( View.GONE );
                        prospectLayout.setVisibility( View.GONE );

                        String msg = "";
                        // Your own address gets its own message. A current friend or a pending
                        // invite gets the already-added one.
                        if ( emailAddress != null && emailAddress.equals( PPApp.session.getUserEmail() ) )
                            msg = getString( R.string.friends_search_user_yourself );
                        else
                            msg = getString( R.string.friends_search_user_already_added );

                        // Centered short toast. The styling below applies only when the toast
                        // still has a view.
                        Toast toast = Toast.makeText( context, msg, Toast.LENGTH_SHORT );
                        toast.setGravity( Gravity.CENTER, 0, 0 );
                        // The casts assume the default toast view: a LinearLayout whose first
                        // child is the message TextView. An app that targets API 30 or later gets
                        // a text toast without a view, which the system draws plainly.
                        LinearLayout linearLayout = (LinearLayout) toast.getView();
                        if ( linearLayout != null )
                        {
                            linearLayout.setBackgroundResource( R.drawable.bg_round_light_rect_ns );
                            TextView textView = (TextView) linearLayout.getChildAt( 0 );
                            textView.setGravity( Gravity.CENTER );
                            textView.setTextColor( Color.WHITE );
                            textView.setTextSize( 25 );
                        }
                        toast.show();
                    }
                    // else looks OK, get user information
                    else
                    {
                        // try to get user info from server
                        friendManager.getUserByEmail( logTag, emailAddress );

                        emailText.setText( emailAddress );

                        prospectHeader.setVisibility( View.VISIBLE );

                        prospectLayout.setVisibility( View.VISIBLE );
                    }
                }
                else
                {
                    // Empty or invalid text hides the prospect row, so only a matching address can
                    // be added.
                    prospectHeader.setVisibility( View.GONE );

                    prospectLayout.setVisibility( View.GONE );
                }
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

        // One listener serves every clickable view here and picks its action by view id.
        cancelLayout.setOnClickListener( clickListener );

        prospectHeader.setOnClickListener( clickListener );
        prospectCheckBox.setOnClickListener( clickListener );

        footerDoneButton.setOnClickListener( clickListener );
        doneButton.setOnClickListener( clickListener );

        // The adapter holds the pending address strings, and isAlreadyAdded and submitInvites both
        // read them.
        inviteAdapter = new AddSearchAdapter( context, R.layout.friends_add_search_row );
        inviteList.setAdapter( inviteAdapter );
    }

    /**
     * Rejects your own address, an existing friend, and an address already in the pending list.
     * Comparisons are exact, case included.
     */
    private boolean isAlreadyAdded( String email )
    {
        // check against self
        if ( userSessionManager.getUserInfo().sUserEmail != null && 
                userSessionManager.getUserInfo().sUserEmail.equals( email ) )
            return true;

        // check against current friends list
        if ( friendManager.findFriendByEmail( email ) != null )
            return true;

        // check against the pending invites
        if ( inviteAdapter.getCount() > 0 )
        {
            // A non-negative position means the exact string is already pending.
            if ( inviteAdapter.getPosition( email ) >= 0 )
                return true;
            else
                return false;
        }

        return false;
    }

    /**
     * TextUtils.isEmpty treats null as empty, so null or "" returns false without reaching the
     * pattern matcher.
     */
    public final static boolean isValidEmail( CharSequence target )
    {
        if ( TextUtils.isEmpty( target ) )
        {
            return false;
        }
        else
        {
            return android.util.Patterns.EMAIL_ADDRESS.matcher( target ).matches( );
        }
    }

    private OnClickListener clickListener = new OnClickListener()
    {
        @Override
        public void onClick( View v )
        {
            switch ( v.getId( ) )
            {
                case R.id.layout_cancel:
                    // Clearing the text fires the watcher, which hides the cancel row. The
                    // prospect row and its header are hidden here as well.
                    searchField.setText( "" );

                    prospectHeader.setVisibility( View.GONE );

                    prospectLayout.setVisibility( View.GONE );

                    break;
                case R.id.cb_prospect:
                    // The displayed address is added without a new duplicate check. The watcher
                    // only shows the row for addresses that passed isAlreadyAdded.
                    inviteAdapter.add( emailText.getText( ).toString( ).trim( ) );
                    inviteAdapter.notifyDataSetChanged( );

                    inviteHeader.setVisibility( View.VISIBLE );
                    // The checkbox is unchecked so it is ready for the next prospect.
                    prospectCheckBox.setChecked( false );

                    prospectLayout.setVisibility( View.GONE );
                    
                    // The done label switches the top button from closing the screen to
                    // submitting.
                    doneButton.setText( R.string.button_done );
                    
                    footerDoneButton.setVisibility( View.VISIBLE );

                    // Clearing the field runs the watcher, which hides the cancel row and keeps
                    // the prospect row hidden because empty text fails isValidEmail.
                    searchField.setText( "" );

                    break;
                case R.id.btn_done:
                    // done button clicked on actionbar
                    if ( doneButton.getText( ).toString( ).equals( getString( R.string.button_done ) ) )
                        submitInvites( );
                    else
                        finish( );

                    break;
                case R.id.btn_done2:
                    //done button clicked on footer
                    submitInvites( );

                    break;
            }
        }
    };

    private void submitInvites()
    {
        // get invite count
        int nSize = inviteAdapter.getCount( );
        if ( nSize > 0 )
        {
            List<String> emails = new ArrayList<String>( nSize );
            for ( int i = 0; i < nSize; i++ )
            {
                emails.add( inviteAdapter.getItem( i ) );
            }

            friendManager.addFriends( logTag, emails );
        }
        else
        {
            this.finish();
        }
    }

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
        userSessionManager.registerHandler( commHandler, logTag );
        friendManager.registerHandler( commHandler, logTag );
    }

    @Override
    protected void onPause( )
    {
        super.onPause( );
        // unregister server communication handler with server client
        userSessionManager.unregisterHandler( logTag );
        friendManager.unregisterHandler( logTag );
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
            // REQ_GET_USER_BY_EMAIL
            case 295:

                Logger.error( logTag, "REQ_GET_USER_BY_EMAIL SUCCESS" );
                // The searched user is read from the friend manager after the lookup succeeds.
                // Verified shows statusText; unverified hides it.
                if ( friendManager.getSearchedUser( ).isEmailVerified( ) )
                    statusText.setVisibility( View.VISIBLE );
                else
                    statusText.setVisibility( View.GONE );
                break;
            // REQ_POST_ADD_FRIENDS
            case 290:

                Logger.error( logTag, "REQ_POST_ADD_FRIENDS SUCCESS" );

                // clear adapter
                inviteAdapter.clear( );

                // hide invite header
                inviteHeader.setVisibility( View.GONE );

                // hide done button
                footerDoneButton.setVisibility( View.GONE );
                
                finish();

                break;
            default:
                Logger.error( logTag, "Unknown message in FRIENDS INFO server communications handler." );
        }
    }

    @Override
    public void onFailure( int requestType, int param1, int param2, Object data, String id )
    {
        switch ( requestType )
        {

            // REQ_GET_USER_BY_EMAIL
            case 295:

                // A failed lookup hides the status text, so a stale verified mark from an earlier
                // address is not left showing.
                statusText.setVisibility( View.GONE );

                Logger.error( logTag, "REQ_GET_USER_BY_EMAIL ERROR" );
                break;

            // REQ_POST_ADD_FRIENDS
            case 290:

                // On a failed add, the pending list and the buttons stay as they are, so pressing
                // done sends the same addresses again.
                Logger.error( logTag, "REQ_POST_ADD_FRIENDS ERROR" );
                break;

            default:

                Logger.error( logTag, "Unknown message in FRIENDS INFO server communications handler." );
        }
    }

}
