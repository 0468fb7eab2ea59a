/*
 * Shows one group's chat: a RecyclerView of messages loaded page by page by ListMessagesTask, and
 * a compose bar whose one button either sends typed text or opens a photo chooser. The button's
 * meaning is held in sendState, which the text watcher, the click handler, onActivityResult and
 * setPic switch between PHOTO and SEND. Gallery and camera results set mCurrentPhotoPath and then
 * call setPic, which scales, rotates and compresses the image and passes it to CreateMessageTask.
 * The isSelectedAlbum and isSelectedCamera flags carry the user's choice across the runtime
 * permission prompt so that onRequestPermissionsResult can resume it.
 */
package com.aldator.weharley.common.fragments;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.aldator.weharley.R;
import com.aldator.weharley.common.ChatActivity;
import com.aldator.weharley.common.adapters.ChatMessageAdapter;
import com.aldator.weharley.common.domain.Group;
import com.aldator.weharley.common.domain.Message;
import com.aldator.weharley.common.extras.PathHelper;
import com.aldator.weharley.common.tasks.CreateMessageTask;
import com.aldator.weharley.common.tasks.ListMessagesTask;
import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * A simple {@link Fragment} subclass.
 */
public class ChatFragment extends Fragment {
  public static final String SUCCESS = "SUCCESS";

  /**
   * PHOTO means the button opens the album/camera chooser; SEND means a click sends the typed
   * text.
   */
  enum State {
    PHOTO,
    SEND
  }

  /**
   * Request codes that onActivityResult matches to tell a camera result from a gallery pick.
   */
  static final int REQUEST_TAKE_PHOTO = 1;
  static final int SELECT_PICTURE = 2;
  static final int MY_PERMISSIONS_REQUEST_READ_STORAGE = 11;
  static final int REQUEST_ID_MULTIPLE_PERMISSIONS = 12;
  private static final String JPEG_FILE_PREFIX = "IMG_";
  private static final String JPEG_FILE_SUFFIX = ".jpg";
  View view;
  SharedPreferences prefs;
  State sendState;
  private ListMessagesTask listMessagesTask;
  /**
   * Written by the text watcher; decides whether a sent text message carries the field's content
   * or null.
   */
  boolean hasText;
  boolean isImageIntent = false;
  /**
   * Both flags record which chooser item was picked, so the action can be repeated once
   * permissions arrive; they are reset in onResume and after every permission result.
   */
  boolean isSelectedCamera = false;
  boolean isSelectedAlbum = false;
  CreateMessageTask createMessageTask;

  Group group;

  /**
   * File path of the image to send, set before setPic runs and cleared to null after every send.
   */
  String mCurrentPhotoPath;
  private ImageView iv_send;
  private RelativeLayout rl_send;
  private EditText et_comment;
  private ChatMessageAdapter adapter;

  RecyclerView mRecyclerView;

  public ChatFragment() {
    // Required empty public constructor
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // Inflate the layout for this fragment
    view = inflater.inflate(R.layout.fragment_chat, container, false);
    // A retained instance keeps its fields, such as mCurrentPhotoPath and the selection flags,
    // across configuration changes like rotation.
    setRetainInstance(true);

    prefs = getContext().getSharedPreferences(
      getString(R.string.backend_prefs), Context.MODE_PRIVATE);

    mRecyclerView = (RecyclerView) view.findViewById(R.id.rv_list);
    mRecyclerView.setHasFixedSize(true);
    LinearLayoutManager mLayoutManager = new LinearLayoutManager(getActivity());
    // With reverse layout, adapter position 0 is drawn at the bottom of the list, next to the
    // compose bar.
    mLayoutManager.setReverseLayout(true);
    mRecyclerView.setLayoutManager(mLayoutManager);
    adapter = new ChatMessageAdapter(getContext(), mRecyclerView);
    mRecyclerView.setAdapter(adapter);

    adapter.setOnLoadMoreListener(new ChatMessageAdapter.OnLoadMoreListener() {
      @Override
      public void onLoadMore() {
        // Pages only when the adapter has not hit its end, holds at least one item and no list
        // request is running; a null task means no request has been made yet, so paging waits for
        // the first load from onResume.
        if (!adapter.getIsLastItem() && adapter.getItemCount() >= 1) {
          if (listMessagesTask != null &&
            !listMessagesTask.getStatus().equals(AsyncTask.Status.RUNNING)) {
            getMessages();
          }
        }
      }
    });
    setLayout();
    return view;
  }

  @Override
  public void onResume() {
    super.onResume();
    isSelectedCamera = false;
    isSelectedAlbum = false;
    // Clearing first restarts paging, because getMessages takes its cursor from the last adapter
    // item; with an empty list that cursor is null.
    adapter.clear();
    getMessages();
    if (getActivity().getIntent().hasExtra("group")) {
      group = getActivity().getIntent().getExtras().getParcelable("group");
      // Zeroes the unread count and last-message details and writes the group back to preferences
      // under its id, so the group is stored as read.
      if (group != null) {
        group.setNotificationCount(0);
        group.setLastMessageAuthor("");
        group.setLastMessageTime(null);
        addGroupPrefs(group);
      }
    }
  }

  private void setLayout() {
    et_comment = (EditText) view.findViewById(R.id.et_comment);
    rl_send = (RelativeLayout) view.findViewById(R.id.rl_send);
    iv_send = (ImageView) view.findViewById(R.id.iv_send);
    // Set the state of it at this point
    sendState = State.PHOTO;
    rl_send.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // In SEND state a click sends the typed text; in PHOTO state it opens the media chooser
        // instead.
        if (sendState == State.SEND) {
          // Do this asynchronously
          Message message = new Message();
          // Text messages carry an empty byte array, not null, as their file.
          message.setFile(new byte[0]);
          message.setContent(hasText ? et_comment.getText().toString() : null);
          message.setMessageType("text");
          // Parameters are the stored user token ("empty" when none is saved) and the group id
          // from the host's intent; the cast requires the fragment to sit inside ChatActivity.
          String params[] = new String[]{
            prefs.getString(getString(R.string.backend_key_user_token), "empty"),
            ((ChatActivity) getContext()).getIntent().getExtras().getString("groupId")};

          createMessageTask = new CreateMessageTask(getContext(), v, adapter, message);
          createMessageTask.execute(params);

          // The bar returns to its idle photo state right away, without waiting for the task's
          // result.
          sendState = State.PHOTO;
          iv_send.setImageDrawable(getResources().getDrawable(R.drawable.ic_photo_camera_white_72dp));
          et_comment.setVisibility(View.VISIBLE);
          mCurrentPhotoPath = null;
          hasText = false;
        } else
          showOptions();
      }
    });

    et_comment.addTextChangedListener(new TextWatcher() {

      @Override
      public void beforeTextChanged(CharSequence s, int start,
                                    int count, int after) {
      }

      @Override
      public void onTextChanged(CharSequence s, int start,
                                int before, int count) {
      }

      @Override
      public void afterTextChanged(Editable s) {

        // Any non-empty text switches the button to send; deleting back to empty returns it to the
        // camera icon.
        hasText = s.length() > 0;

        if (s.length() > 0) {
          sendState = State.SEND;
          iv_send.setEnabled(true);
          iv_send.setImageDrawable(getResources().getDrawable(R.drawable.ic_send_white_24dp));
        } else {
          sendState = State.PHOTO;
          iv_send.setImageDrawable(getResources().getDrawable(R.drawable.ic_photo_camera_white_72dp));
        } // end else
      }
    });

    Intent intent = getActivity().getIntent();
    String action = intent.getAction();
    String type = intent.getType();

    // A shared image only records its path here through handleSendImage; sendState stays PHOTO and
    // nothing is sent yet.
    if (Intent.ACTION_SEND.equals(action) && type != null) {
      if (type.startsWith("image/")) {
        handleSendImage(intent);
      }
    }
  }

  public void showOptions() {
    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
    // The entry order in R.array.media_options must match this switch: index 0 is the album and
    // index 1 the camera.
    builder.setItems(R.array.media_options, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        switch (which) {
          case 0:
            // Set this to true because you have selected the album
            isSelectedAlbum = true;
            // Check permissions first
            if (getExternalStoragePermission()) {
              // Open an intent to choose an image from the gallery
              Intent intent =
                new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
              intent.setType("image/*");
              startActivityForResult(intent, SELECT_PICTURE);
            }
            break;
          case 1:
            // Set this to true because you have selected the camera
            isSelectedCamera = true;
            // Check permissions first
            if (checkAndRequestPermissionsCameraExternalStorage()) {
              dispatchTakePictureIntent();
            }
            break;
        }
      }
    });
    AlertDialog dialog = builder.create();
    dialog.show();
  }

  /**
   * Requests only the permissions still missing, in one dialog, and returns false so the caller
   * waits for onRequestPermissionsResult; it returns true only when camera and storage reads are
   * both already granted.
   */
  private boolean checkAndRequestPermissionsCameraExternalStorage() {
    int permissionCamera = ContextCompat.checkSelfPermission(getContext(), Manifest.permission.CAMERA);
    int permissionExternalStorage = ContextCompat.checkSelfPermission(getContext(),
      Manifest.permission.READ_EXTERNAL_STORAGE);

    List<String> listPermissionsNeeded = new ArrayList<>();

    if (permissionExternalStorage != PackageManager.PERMISSION_GRANTED) {
      listPermissionsNeeded.add(Manifest.permission.READ_EXTERNAL_STORAGE);
    }
    if (permissionCamera != PackageManager.PERMISSION_GRANTED) {
      listPermissionsNeeded.add(Manifest.permission.CAMERA);
    }
    if (!listPermissionsNeeded.isEmpty()) {
      ActivityCompat.requestPermissions(getActivity(), listPermissionsNeeded.toArray(
        new String[listPermissionsNeeded.size()]), REQUEST_ID_MULTIPLE_PERMISSIONS);
      return false;
    }
    return true;
  }

  @Override
  public void onRequestPermissionsResult(int requestCode,
                                         String permissions[], int[] grantResults) {
    // The request code and passed results are not used; current grants are read again and the
    // action recorded in the flags is resumed, so this serves both the storage-only and the
    // camera-plus-storage request.
    int permissionCheck = ContextCompat.checkSelfPermission(getContext(),
      Manifest.permission.CAMERA);
    int permissionCheckForReadStorage = ContextCompat
      .checkSelfPermission(getContext(),
        Manifest.permission.READ_EXTERNAL_STORAGE);

    // Do something once you have read_external_storage and you were selecting Album
    if (isSelectedAlbum) {
      if (permissionCheckForReadStorage == PackageManager.PERMISSION_GRANTED) {
        Intent intent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        intent.setType("image/*");
        startActivityForResult(intent, SELECT_PICTURE);
      }
    }

    if (isSelectedCamera) {
      if (permissionCheckForReadStorage == PackageManager.PERMISSION_GRANTED && permissionCheck == PackageManager.PERMISSION_GRANTED) {
        dispatchTakePictureIntent();
      }
    }
    // Always need to reset the selection in case they change their mind
    isSelectedCamera = false;
    isSelectedAlbum = false;
  }


  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Cancelled results are ignored, leaving sendState and mCurrentPhotoPath as they were.
    if (resultCode == Activity.RESULT_OK) {
      switch (requestCode) {
        case REQUEST_TAKE_PHOTO: {
          // Enable the send button and send the photo
          sendState = State.SEND;
          iv_send.setEnabled(true);
          iv_send.setImageDrawable(getResources().getDrawable(R.drawable.ic_send_white_24dp));
          // The camera file is handed to the media scanner so it shows up in the gallery, then
          // setPic sends it at once.
          galleryAddPic();
          setPic();
          break;
        }
        case SELECT_PICTURE: {
          // Handle this just like a taken photo: resolve the file path and send it
          mCurrentPhotoPath = PathHelper.getPath(getContext(), data.getData());
          sendState = State.SEND;
          iv_send.setEnabled(true);
          iv_send.setImageDrawable(getResources().getDrawable(R.drawable.ic_send_white_24dp));
          galleryAddPic();
          setPic();
          break;
        }
      }
    }
  }

  /**
   * Creates the target file first so the camera app writes the photo there through EXTRA_OUTPUT;
   * onActivityResult then reads it back through mCurrentPhotoPath. If no app can handle image
   * capture, nothing happens.
   */
  private void dispatchTakePictureIntent() {
    Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
    // Ensure that there's a camera activity to handle the intent
    if (takePictureIntent.resolveActivity(getActivity().getPackageManager()) != null) {
      // Create the File where the photo should go
      File photoFile = null;
      try {
        photoFile = createImageFile();
        mCurrentPhotoPath = photoFile.getAbsolutePath();
      } catch (IOException ex) {
        ex.printStackTrace();
        // If the file cannot be created, the path is cleared and no camera activity starts.
        mCurrentPhotoPath = null;
      }
      // Continue only if the File was successfully created
      if (photoFile != null) {
        takePictureIntent.putExtra("crop", "true");
        takePictureIntent.putExtra("aspectX", 1);
        takePictureIntent.putExtra("aspectY", 1);
        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
        startActivityForResult(takePictureIntent, REQUEST_TAKE_PHOTO);
      }
    }
  }

  /**
   * The timestamp has one-second resolution, but createTempFile adds a unique part before ".jpg",
   * so two photos in the same second still get separate files in the public Pictures directory.
   */
  private File createImageFile() throws IOException {
    // Create an image file name
    String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
    String imageFileName = JPEG_FILE_PREFIX + timeStamp + "_";
    File storageDir =
      Environment.getExternalStoragePublicDirectory(
        Environment.DIRECTORY_PICTURES);
    return File.createTempFile(imageFileName, JPEG_FILE_SUFFIX, storageDir);
  }

  /**
   * Sends a scan request for the file at mCurrentPhotoPath, which must be non-null when this runs.
   */
  private void galleryAddPic() {
    Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
    File f = new File(mCurrentPhotoPath);
    Uri contentUri = Uri.fromFile(f);
    mediaScanIntent.setData(contentUri);
    getActivity().sendBroadcast(mediaScanIntent);
  }

  /**
   * Runs on the main thread and decodes the file twice, once inside getBytesFromBitmap for the
   * upload bytes and once for the preview bitmap; mCurrentPhotoPath must be set on entry and is
   * null on return.
   */
  private void setPic() {
    // TODO Find a way to do this asynchronously
    Message message = new Message();
    message.setFile(getBytesFromBitmap());
    message.setMessageType("photo");
    message.setBitmap(rotateBitmapOrientation(mCurrentPhotoPath));
    String params[] = new String[]{
      prefs.getString(getString(R.string.backend_key_user_token), "empty"),
      ((ChatActivity) getContext()).getIntent().getExtras().getString("groupId")};

    createMessageTask = new CreateMessageTask(getContext(), view, adapter, message);
    createMessageTask.execute(params);

    sendState = State.PHOTO;
    iv_send.setImageDrawable(getResources().getDrawable(R.drawable.ic_photo_camera_white_72dp));
    et_comment.setVisibility(View.VISIBLE);
    mCurrentPhotoPath = null;
  }

  /**
   * Records the shared image's path and sets isImageIntent; with no EXTRA_STREAM both stay
   * unchanged.
   */
  private void handleSendImage(Intent intent) {
    Uri imageUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
    if (imageUri != null) {
      isImageIntent = true;
      mCurrentPhotoPath = PathHelper.getPath(getContext(), imageUri);
    }
  }

  /**
   * The bytes come from rotateBitmapOrientation, so their size follows its downscaling, and they
   * are then encoded as JPEG at quality 70.
   */
  public byte[] getBytesFromBitmap() {
    BitmapFactory.Options options = new BitmapFactory.Options();
    options.inSampleSize = 2;
    options.inJustDecodeBounds = false;
    options.inPreferredConfig = Bitmap.Config.RGB_565;
    options.inDither = true;

    Bitmap bitmap = rotateBitmapOrientation(mCurrentPhotoPath);
    ByteArrayOutputStream stream = new ByteArrayOutputStream();
    bitmap.compress(Bitmap.CompressFormat.JPEG, 70, stream);
    return stream.toByteArray();
  }

  /**
   * Decodes in two passes: a bounds-only pass reads the size, then inSampleSize shrinks the real
   * decode. Example: a 4000×3000 photo with a 500 px target gives min(8, 6) = 6, which the decoder
   * rounds down to 4, giving about 1000×750.
   */
  public Bitmap rotateBitmapOrientation(String photoFilePath) {
    // Get the dimensions of the bitmap
    int targetW = getResources().getDimensionPixelSize(R.dimen.new_post_image_dimen);
    int targetH = getResources().getDimensionPixelSize(R.dimen.new_post_image_dimen);

    BitmapFactory.Options bounds = new BitmapFactory.Options();
    bounds.inJustDecodeBounds = true;
    BitmapFactory.decodeFile(photoFilePath, bounds);

    BitmapFactory.Options opts = new BitmapFactory.Options();
    int photoW = bounds.outWidth;
    int photoH = bounds.outHeight;

    // Determine how much to scale down the image
    int scaleFactor = Math.min(photoW / targetW, photoH / targetH);
    opts.inJustDecodeBounds = false;
    opts.inSampleSize = scaleFactor;
    opts.inPurgeable = true;

    Bitmap bm = BitmapFactory.decodeFile(photoFilePath, opts);
    ExifInterface exif = null;
    try {
      exif = new ExifInterface(photoFilePath);
    } catch (IOException e) {
      e.printStackTrace();
    }
    // A missing EXIF block or orientation tag counts as normal; only the three plain rotation
    // values map to an angle, so mirrored orientations are not rotated.
    String orientString = exif != null ? exif.getAttribute(ExifInterface.TAG_ORIENTATION) : null;
    int orientation = orientString != null ? Integer.parseInt(orientString) : ExifInterface.ORIENTATION_NORMAL;

    int rotationAngle = 0;
    if (orientation == ExifInterface.ORIENTATION_ROTATE_90) rotationAngle = 90;
    if (orientation == ExifInterface.ORIENTATION_ROTATE_180) rotationAngle = 180;
    if (orientation == ExifInterface.ORIENTATION_ROTATE_270) rotationAngle = 270;

    Matrix matrix = new Matrix();
    // Rotating about the centre, createBitmap returns a new bitmap whose width and height swap for
    // 90 and 270 degrees.
    matrix.setRotate(rotationAngle, bm.getWidth() / 2F, bm.getHeight() / 2F);
    return Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), matrix, true);
  }

  private boolean getExternalStoragePermission() {

    // Before Android M, permissions are granted at install, so true is returned. From M on, a
    // missing grant triggers a request and false is returned, and the gallery is then opened from
    // onRequestPermissionsResult.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      int permissionCheck = ContextCompat.checkSelfPermission(getContext(),
        Manifest.permission.READ_EXTERNAL_STORAGE);
      if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
        ActivityCompat
          .requestPermissions(getActivity(),
            new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
            MY_PERMISSIONS_REQUEST_READ_STORAGE);
        return false;
      } else {
        return true;
      }
    } else {
      return true;
    }
  }

  @Override
  public void onPause() {
    super.onPause();
    // Running tasks are cancelled when the fragment pauses; onResume clears the list and loads it
    // again from the start.
    if (createMessageTask != null && createMessageTask.getStatus().equals(AsyncTask.Status.RUNNING))
      createMessageTask.cancel(true);

    if (listMessagesTask != null && listMessagesTask.getStatus().equals(AsyncTask.Status.RUNNING))
      listMessagesTask.cancel(true);

  }

  /**
   * The last adapter item's id is passed to ListMessagesTask as the first parameter; null when the
   * list is empty.
   */
  String getLastMessageID() {
    List<Message> list = adapter.getList();
    if (list != null && list.size() > 0) {
      Message message = list.get(list.size() - 1);
      if (message != null)
        return String.valueOf(message.getMessageId());
    }
    return null;
  }

  private void getMessages() {
    String params[] = new String[2];
    params[0] = getLastMessageID();
    // The group id is null when the host's intent has no "groupId" extra.
    params[1] = ((ChatActivity) getContext()).getIntent().hasExtra("groupId") ?
      ((ChatActivity) getContext()).getIntent().getExtras().getString("groupId") : null;

    listMessagesTask = new ListMessagesTask(getActivity(), adapter);
    listMessagesTask.execute(params);
  }

  /**
   * Pushed messages for any other group are dropped; groupId must be non-null, or equals throws.
   */
  public void setPushMessage(Message message, String groupId) {
    // This should only be called if this is the correct group
    String currentGroupId = ((ChatActivity) getContext()).getIntent().getExtras().getString("groupId");
    if (groupId.equals(currentGroupId))
      adapter.addMessage(message);
  }

  /**
   * Writes the group as Gson JSON into the same preferences file as the token, keyed by group id,
   * so a later save replaces the earlier copy.
   */
  public void addGroupPrefs(Group group) {
    SharedPreferences.Editor prefsEditor = prefs.edit();
    Gson gson = new Gson();
    String json = gson.toJson(group);
    prefsEditor.putString(group.getId(), json);
    prefsEditor.apply();
  }

}
