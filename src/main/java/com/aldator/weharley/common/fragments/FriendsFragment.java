/*
 * Shows a friend list in one of two modes, chosen by the host context. Inside
 * FacebookFriendsActivity it inflates a layout with a Facebook LoginButton. A successful login
 * hides the button and runs LoginTask with the backend base URL and the access token. Otherwise it
 * inflates the plain friends layout. Both modes share the same RecyclerView and FriendAdapter
 * wiring. getFriends runs a ListFriendsTask that receives the adapter and the login button, which
 * is null in plain mode. onActivityResult forwards results to callbackManager, which routes the
 * login outcome to the registered callback.
 */
package com.aldator.weharley.common.fragments;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.aldator.weharley.R;
import com.aldator.weharley.common.FacebookFriendsActivity;
import com.aldator.weharley.common.adapters.FriendAdapter;
import com.aldator.weharley.common.extras.ConnectivityHelper;
import com.aldator.weharley.common.extras.ToastHelper;
import com.aldator.weharley.common.tasks.ListFriendsTask;
import com.aldator.weharley.common.tasks.LoginTask;

/**
 * A simple {@link Fragment} subclass.
 */
public class FriendsFragment extends Fragment {

    FriendAdapter mAdapter;

    RecyclerView mRecyclerView;

    /**
     * Latest fetch task. The load-more listener needs it to be non-null and FINISHED before
     * starting another.
     */
    ListFriendsTask listFriendsTask;

    /**
     * Set only in Facebook mode; otherwise it stays null and is passed as null to ListFriendsTask.
     */
    LoginButton loginButton;
    /**
     * Created in both modes, because onActivityResult always forwards to it.
     */
    CallbackManager callbackManager;

    View view;

    public FriendsFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        callbackManager = CallbackManager.Factory.create();

        if (getContext() instanceof FacebookFriendsActivity) {
            view = inflater.inflate(R.layout.fragment_facebook_friends, container, false);

            loginButton = (LoginButton) view.findViewById(R.id.btn_login_facebook);
            // Binding the button to this fragment makes the login flow deliver its result through
            // this fragment's onActivityResult.
            loginButton.setFragment(this);

            // The callback is registered on the shared LoginManager instance, using this
            // fragment's callbackManager.
            LoginManager.getInstance().registerCallback(callbackManager,
                new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult loginResult) {
                        loginButton.setVisibility(View.GONE);
                        // LoginTask receives two parameters in this order: the backend base URL,
                        // then the Facebook access token string.
                        String[] params = new String[]{getString(R.string.backend_base_url), loginResult.getAccessToken().getToken()};
                        new LoginTask(view).execute(params);
                    }

                    @Override
                    public void onCancel() {
                        loginButton.setVisibility(View.VISIBLE);
                        ToastHelper.showToast(view.getContext(), R.string.message_fail_login_facebook, Toast.LENGTH_LONG);
                    }

                    @Override
                    public void onError(FacebookException e) {
                        // The button reappears so the user can retry. The message shown depends on
                        // ConnectivityHelper: a connection problem when offline, otherwise a
                        // generic login failure.
                        loginButton.setVisibility(View.VISIBLE);
                        if(!ConnectivityHelper.isConnected(view.getContext())){
                            ToastHelper.showToast(view.getContext(), R.string.message_fail_connection_problem, Toast.LENGTH_LONG);
                        }else {
                            ToastHelper.showToast(view.getContext(), R.string.message_fail_login_facebook, Toast.LENGTH_LONG);
                        }
                    }
                });
        } else {
            view = inflater.inflate(R.layout.fragment_friends, container, false);
        }

        setRetainInstance(true);

        mRecyclerView = (RecyclerView) view.findViewById(R.id.rv_friends);

        mRecyclerView.setHasFixedSize(true);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getContext());
        mRecyclerView.setLayoutManager(mLayoutManager);

        mAdapter = new FriendAdapter(getContext(), mRecyclerView);
        mRecyclerView.setAdapter(mAdapter);
        mAdapter.setOnLoadMoreListener(new FriendAdapter.OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                // Load-more fetches only when more rows remain, more than one row is shown and the
                // previous task has finished.
                if (!mAdapter.getIsLastItem()) {
                    if ((mAdapter.getItemCount() > 1)
                            && (listFriendsTask!=null) && (listFriendsTask.getStatus().equals(AsyncTask.Status.FINISHED))) {
                        // No offset or limit is passed from here; paging is left to
                        // ListFriendsTask and the adapter.
                        getFriends();
                    }
                }

            }
        });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // With at most one row the adapter is cleared and refilled. With more rows, resuming
        // fetches nothing.
        if (mAdapter.getItemCount() <= 1) {
            mAdapter.clear();
            getFriends();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Without this forwarding the Facebook callback registered in onCreateView would not
        // receive the login result.
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }


    @Override
    public void onPause() {
        super.onPause();

        // Cancels with interruption only a task that exists and has not finished.
        if ((listFriendsTask!=null) && (!listFriendsTask.getStatus().equals(AsyncTask.Status.FINISHED))) {
            listFriendsTask.cancel(true);
        }

        if ((listFriendsTask!=null) && (!listFriendsTask.getStatus().equals(AsyncTask.Status.FINISHED))) {
            listFriendsTask.cancel(true);
        }
    }

    public void getFriends(){
        // A new task is built on each call, since an AsyncTask runs once.
        listFriendsTask = new ListFriendsTask(getContext(), mAdapter, loginButton);
        listFriendsTask.execute();
    }
}
