/*
 * Submits a reader's comment to the site's comment form endpoint on a background thread and
 * reports to an IPostComment listener. onPreExecute calls onPostStart, and doInBackground sends a
 * UTF-8 form post, counting any status below 400 as sent. onPostExecute passes that result to
 * onPostFinish unless the task was cancelled, in which case onCancelled reports an error instead.
 * Failures call onPostError from doInBackground, so that callback runs on the worker thread and is
 * followed by onPostFinish(false).
 */
package com.quasara.android.dao;

import android.app.Activity;
import android.os.AsyncTask;

import com.quasara.android.listeners.IPostComment;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;

public class PostCommentDao extends AsyncTask<Void, Void, Boolean>
{

	private Activity mContext;
	private IPostComment mListener;
	private String mAuthor, mEmail, mContent;
	private String mWebsite;
	private boolean mSubscribe;
	private long mPostGuid, mParent;

	public PostCommentDao(Activity context, IPostComment listener, String author, String email,
			String website, String content, boolean subscribe, long post_guid, long parent)
	{
		mContext = context;
		mListener = listener;
		mAuthor = author;
		mEmail = email;
		mWebsite = website;
		mContent = content;
		mSubscribe = subscribe;
		mPostGuid = post_guid;
		mParent = parent;
	}

	@Override
	protected void onPreExecute()
	{
		super.onPreExecute();
		mListener.onPostStart();
	}

	@Override
	protected Boolean doInBackground(Void... params)
	{
		boolean sent = false;
		
		HttpClient httpclient = new DefaultHttpClient();
		HttpPost httppost = new HttpPost("http://news.example/wp-comments-post.php");
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("author", mAuthor));
		nameValuePairs.add(new BasicNameValuePair("email", mEmail));
		nameValuePairs.add(new BasicNameValuePair("url", mWebsite));
		nameValuePairs.add(new BasicNameValuePair("comment", mContent));
		// Ids are sent as their decimal text, and the same fixed nonce value goes with every
		// request.
		nameValuePairs.add(new BasicNameValuePair("comment_post_ID", mPostGuid + ""));
		nameValuePairs.add(new BasicNameValuePair("akismet_comment_nonce", "4b72a3f5da"));
		nameValuePairs.add(new BasicNameValuePair("comment_parent", mParent + ""));
		// The subscribe field is added only when requested; otherwise it is absent from the form.
		if (mSubscribe)
			nameValuePairs.add(new BasicNameValuePair("subscribe", "subscribe"));
		try
		{
			// If encoding fails, the task returns before any request is made, and onPostFinish
			// still receives false.
			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8));
		}
		catch (UnsupportedEncodingException e1)
		{
			mListener.onPostError("Erro na submissão dos dados");
			return false;
		}

		// Execute HTTP Post Request
		try
		{
			// WordPress answers a refused comment with an error status
			sent = httpclient.execute(httppost).getStatusLine().getStatusCode() < 400;
			if (!sent)
				mListener.onPostError("Erro na submissão dos dados");
		}
		catch (ClientProtocolException e)
		{
			mListener.onPostError("Erro na submissão dos dados");
			sent = false;
		}
		catch (IOException e)
		{
			mListener.onPostError("Erro na submissão dos dados");
			sent = false;
		}
		// Each task creates its own client, so its connections are shut down once the request is
		// done, whether it succeeded or not.
		httpclient.getConnectionManager().shutdown();

		return sent;
	}

	public void detach()
	{
		this.mContext = null;
	}

	public void attach(Activity context)
	{
		this.mContext = context;
	}

	@Override
	protected void onCancelled()
	{
		super.onCancelled();
		// A cancelled task reports through onPostError only; onPostFinish is not called in that
		// case.
		mListener.onPostError("Acção cancelada pelo utilizador.");
	}

	@Override
	protected void onPostExecute(Boolean result)
	{
		super.onPostExecute(result);
		// Delivers the result, false included, so the listener can tell a failed send from a
		// successful one.
		if (!this.isCancelled())
		{
			mListener.onPostFinish(result);
		}
	}

}
