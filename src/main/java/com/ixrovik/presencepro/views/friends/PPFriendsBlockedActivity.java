/*
 * Lists the friends FriendManager reports as blocked and lets the user unblock one.
 * showUnblockDialog records the friend id and a pending action code, then asks for confirmation.
 * The positive button sends the unblock request and shows a loading indicator. Server results
 * arrive through a ResponseHandler registered in onResume and removed in onPause. Success closes
 * the screen, and failure dismisses the indicator and logs the error.
 */
package com.ixrovik.presencepro.views.friends;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.ListView;

import com.ixrovik.presencepro.LoadingIndicator;
import com.ixrovik.presencepro.adapters.BlockedFriendsAdapter;
import com.ixrovik.presencepro.util.Logger;
import com.ixrovik.protectedpro.R;
import com.ixrovik.virtuoso.callbacks.ResponseListener;
import com.ixrovik.virtuoso.handler.ResponseHandler;
import com.ixrovik.virtuoso.manager.FriendManager;

public class PPFriendsBlockedActivity extends Activity implements ResponseListener
{
    private static final String logTag = PPFriendsBlockedActivity.class.getSimpleName( );
    private final ResponseHandler commHandler = new ResponseHandler( this );
    private final FriendManager serverClient = FriendManager.getInstance( );
    private ListView blockedList;
    private Button backButton;
    /**
     * Action code read by the dialog listener. Only 3, set by showUnblockDialog, leads to a
     * request; the starting 0 matches no case.
     */
    private int pendingAction = 0;
    /**
     * Friend the open dialog refers to. Each showUnblockDialog call overwrites it, so a
     * confirmation always acts on the most recent id.
     */
    private int friendId = 0;
    private Context context;
    private BlockedFriendsAdapter blockedAdapter = null;
    AlertDialog.Builder dialogBuilder;

    @Override
    protected void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );
        requestWindowFeature( Window.FEATURE_NO_TITLE );
        setContentView( R.layout.friends_blocked );

        context = this;

        initViews( );
    }

    public void initViews( )
    {
        backButton = (Button) findViewById( R.id.btn_back );
        backButton.setOnClickListener( new OnClickListener()
        {
            @Override
            public void onClick( View view )
            {
                finish( );
            }
        } );

        // The adapter receives the blocked list once, at creation. onResume only re-registers the
        // handler and does not reload this list.
        blockedAdapter = new BlockedFriendsAdapter( context, R.layout.friends_list_row, serverClient.getBlockedFriends( ) );
        blockedList = (ListView) findViewById( R.id.lv_blocked_friends );
        blockedList.setAdapter( blockedAdapter );
    }

    @Override
    protected void onResume( )
    {
        super.onResume( );

        // register server communication handler with server client
        serverClient.registerHandler( commHandler, logTag );
    }

    @Override
    protected void onPause( )
    {
        super.onPause( );
        // unregister server communication handler with server client
        serverClient.unregisterHandler( logTag );
    }

    public void showUnblockDialog( int friendId )
    {
        this.friendId = friendId;
        // unblock action
        pendingAction = 3;

        dialogBuilder = new AlertDialog.Builder( context );
        dialogBuilder.setIcon( R.drawable.ic_friends );
        dialogBuilder.setTitle( getString( R.string.friends_unblock_friend ) );
        dialogBuilder.setMessage( getString( R.string.friends_unblock_message ) );
        // Both buttons share dialogClickListener. The negative button only lets the dialog close.
        dialogBuilder.setPositiveButton( R.string.positive, dialogClickListener );
        dialogBuilder.setNegativeButton( R.string.negative, dialogClickListener );
        AlertDialog dialog = dialogBuilder.create( );
        dialog.show( );
    }

    // button handler for unblock dialogs
    DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener()
    {
        @Override
        public void onClick( DialogInterface dialog, int which )
        {
            // The switch runs only for the positive button.
            if ( Dialog.BUTTON_POSITIVE == which )
            {
                switch ( pendingAction )
                {
                    // unblock action
                    case 3:
                        // Sends the update with blocked set to false. The indicator stays up until
                        // onSuccess or onFailure dismisses it.
                        serverClient.setFriendBlocked( logTag, friendId, false );
                        LoadingIndicator.show( context, true );
                        break;
                }
            }
        }
    };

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
            // REQ_BLOCK_FRIEND
            case 296:
                // Success for a block request closes the screen without dismissing the indicator.
                Logger.debug( logTag, "REQ_BLOCK_FRIEND SUCCESS" );
                finish( );
                break;
            // REQ_PUT_UPDATE_FRIENDSHIP
            case 292:

                // The isShowing check means dismiss runs only when the indicator is actually up.
                if ( LoadingIndicator.isShowing( ) )
                    LoadingIndicator.dismiss( );

                // The screen closes after a successful unblock instead of updating its list in
                // place.
                finish( );

                Logger.debug( logTag, "REQ_PUT_UPDATE_FRIENDSHIP SUCCESS" );

                break;
            default:
                Logger.error( logTag, "Unknown message in FRIENDS BLOCKED server communications handler." );
        }
    }

    @Override
    public void onFailure( int requestType, int param1, int param2, Object data, String id )
    {
        // The indicator is dismissed before the switch, so it clears for every failure, including
        // unknown request types.
        if ( LoadingIndicator.isShowing( ) )
            LoadingIndicator.dismiss( );

        switch ( requestType )
        {
            // REQ_BLOCK_FRIEND
            case 296:

                Logger.error( logTag, "REQ_BLOCK_FRIEND ERROR" );
                break;

            // REQ_PUT_UPDATE_FRIENDSHIP
            case 292:

                Logger.error( logTag, "REQ_PUT_UPDATE_FRIENDSHIP ERROR" );

                break;

            default:
                Logger.error( logTag, "Unknown message in FRIENDS BLOCKED server communications handler." );
        }
    }

}
