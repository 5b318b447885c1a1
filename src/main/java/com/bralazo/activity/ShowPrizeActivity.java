/*
 * Lets a prize winner write and submit a prize show. The detail arrives either as a serialized
 * ProductDetail in the starting intent or is fetched by goods id and term in LoadShowDetailTask,
 * and bindShowDetail fills the header, the description and the picture list from it. Pictures are
 * added from the gallery or camera through onActivityResult and LoadPictureTask, removed with each
 * cell's delete button, and shown by PictureAdapter in up to five cells. Submit is enabled only
 * while isSubmittable holds, which is rechecked after every text or picture change. Confirming
 * submission starts a PictureUploadTask, and its UploadListener queues deletion of removed server
 * pictures and closes the screen once the upload succeeds.
 */
package com.bralazo.activity;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import com.api.model.Credentials;
import com.api.model.LotteryItem;
import com.api.model.UserManager;
import com.api.model.detail.ProductDetail;
import com.api.net.ShowDataManager;
import com.bralazo.detail.LuckyItemDetailActivity;
import com.bralazo.pk.PkGoodsDetailActivity;
import com.bralazo.theme.ThemeManager;
import com.bralazo.user.AvatarPickerDialog;
import com.bralazo.util.BitmapUtils;
import com.bralazo.util.FileUtils;
import com.bralazo.util.StringUtils;
import com.bralazo.util.UiUtils;
import com.bralazo.view.CustomDialog;
import com.bralazo.view.CustomProgressDialog;
import com.bralazo.view.ShowPictureItem;
import com.bralazo.view.TitleBar;
import com.millionaire.happybuy.R;
import com.qiniu.PictureUploadTask;
import com.qiniu.PictureUploader;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ShowPrizeActivity extends Activity implements View.OnClickListener {
    /**
     * Intent extra keys. A ProductDetail under KEY_SHOW_DETAIL takes precedence; without it, both
     * int extras are required, and -1 marks a missing one.
     */
    public static final String KEY_GOODS_ID = "ShowPrizeActivity.KEY_GOODS_ID";
    public static final String KEY_GOODS_TERM = "ShowPrizeActivity.KEY_GOODS_TERM";
    public static final String KEY_SHOW_DETAIL = "ShowPrizeActivity.KEY_SHOW_DETAIL";

    /**
     * Request codes that onActivityResult uses to tell gallery results from camera results.
     */
    private static final int REQUEST_GALLERY = 100;
    private static final int REQUEST_CAMERA = 200;

    private TitleBar titleBar;

    private EditText shareTitleEdit;
    private EditText shareContentEdit;
    private GridView pictureGrid;
    private TextView submitButton;

    private View prizeDetailView;
    private TextView prizeTitleView;
    private TextView termView;
    private TextView buyCountView;
    private TextView winnerLuckyNumberView;
    private TextView announcedTimeView;
    private TextView verifyCommentView;
    
    /**
     * Each entry either has a local bitmap and its uri (gallery or camera), or only a
     * server url (from the loaded detail). Removed server urls go to deletedPictureUrls and
     * are deleted only after a successful submit.
     */
    private List<PictureUploadTask.PictureItem> selectedPictures = new ArrayList<PictureUploadTask.PictureItem>();
    private List<String> deletedPictureUrls = new ArrayList<String>();
    private PictureUploadTask uploadTask;
    /**
     * File uri handed to the camera as its output. onActivityResult reads it back from here once
     * the camera returns RESULT_OK.
     */
    private Uri cameraImageUri;
    private PictureAdapter pictureAdapter;

    /**
     * Null until a detail is passed in or loaded. isSubmittable requires it, so submitShow only
     * runs while it is set and can read its id.
     */
    private ProductDetail showDetail;
    /**
     * Read from the intent only when no detail is passed in, so both stay 0 when KEY_SHOW_DETAIL
     * is present.
     */
    private int goodsId;
    private int goodsTerm;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_prize);
        // Views must exist before loadShowDetail runs, because a passed-in detail is bound at
        // once.
        initViews();
        loadShowDetail();
    }

    @Override
    protected void onDestroy() {
        // Releases the bitmaps of locally chosen pictures. Entries that hold only a server url
        // have no bitmap.
        recycleBitmaps();
        super.onDestroy();
    }

    /**
     * Entries without a bitmap are skipped. Nulling bitmap after recycle keeps a later pass or
     * removePicture from recycling it twice.
     */
    private void recycleBitmaps() {
        for (PictureUploadTask.PictureItem item : selectedPictures) {
            if ((item.bitmap != null)) {
                item.bitmap.recycle();
                item.bitmap = null;
            }
        }
    }

    private void loadShowDetail() {
        // Any path that neither binds a passed detail nor starts a fetch ends in finish(). For
        // example, goods id 12 with no term extra gives term -1, and the screen closes.
        Intent intent = getIntent();
        if (intent != null) {
            showDetail = (ProductDetail) intent.getSerializableExtra(KEY_SHOW_DETAIL);
            if (showDetail != null) {
                bindShowDetail(showDetail);
                return;
            }
            goodsId = intent.getIntExtra(KEY_GOODS_ID, -1);
            goodsTerm = intent.getIntExtra(KEY_GOODS_TERM, -1);
            if (goodsId != -1 && goodsTerm != -1) {
                new LoadShowDetailTask().execute();
                return;
            }
        }
        finish();
    }

    private void initViews() {
        titleBar = (TitleBar) findViewById(R.id.titlebar);
        // The left side of the title bar reports to onClick, which opens the same leave
        // confirmation as the back key.
        titleBar.setTitle(R.string.happy_buy_show_prize_title)
                .setOnLeftClickListener(this);

        shareTitleEdit = (EditText) findViewById(R.id.share_title);
        shareContentEdit = (EditText) findViewById(R.id.share_content);
        // Every edit of the description rechecks the 5 to 300 character rule. The title field has
        // no watcher because isSubmittable does not read it.
        shareContentEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                updateSubmitState();
            }
        });

        pictureGrid = (GridView) findViewById(R.id.pictures);
        submitButton = (TextView) findViewById(R.id.submit);
        submitButton.setOnClickListener(this);
        // Disabled until a detail, at least one picture and a long enough description are present.
        submitButton.setEnabled(false);

        pictureAdapter = new PictureAdapter();
        pictureGrid.setAdapter(pictureAdapter);
        pictureGrid.setSelector(R.color.translucent_color);

        prizeTitleView = (TextView) findViewById(R.id.prize_title);
        termView = (TextView) findViewById(R.id.term);
        buyCountView = (TextView) findViewById(R.id.buy_count);
        winnerLuckyNumberView = (TextView) findViewById(R.id.winner_lucky_number);
        announcedTimeView = (TextView) findViewById(R.id.announced_time);

        prizeDetailView = findViewById(R.id.prize_detail);
        prizeDetailView.setOnClickListener(this);
        
        verifyCommentView = (TextView) findViewById(R.id.verify_comment);
    }

    @Override
    public void onClick(View v) {
        // One listener serves the submit button, the title bar, the detail header, and the add and
        // delete buttons of every grid cell. Add and delete are matched by view id because each
        // cell has its own instance of them.
        if (v == submitButton) {
            showSubmitDialog();
        } else if (v.getId() == R.id.add) {
            showPictureSourceDialog();
        } else if (v.getId() == R.id.delete) {
            // Only a PictureItem tag on the delete button leads to a removal; any other tag is
            // ignored.
            Object tag = v.getTag();
            if (tag instanceof PictureUploadTask.PictureItem) {
                removePicture((PictureUploadTask.PictureItem) tag);
            }
        } else if (v == titleBar.getLeftContainer()) {
            showLeaveDialog();
        } else if (prizeDetailView == v) {
            openPrizeDetail();
        }
    }

    private void openPrizeDetail() {
        Intent intent = new Intent();
        // Only the activity id is filled in. pk 0 opens LuckyItemDetailActivity and any other
        // value opens PkGoodsDetailActivity, each under its own extra key.
        LotteryItem data = new LotteryItem(); 
        if (showDetail != null) {
            // A detail without an activityId shows a toast instead of opening a screen. With no
            // detail loaded at all, the click does nothing.
            if (showDetail.activityId == null) {
                Toast.makeText(this, "无法显示商品详细", Toast.LENGTH_SHORT).show();
            } else {
                data.id = String.valueOf(showDetail.activityId);
                if (showDetail.pk == 0) {
                    intent.setClass(this, LuckyItemDetailActivity.class);
                    intent.putExtra("LuckyItemDetailActivity.KEY_DATA", data);
                } else {
                    intent.setClass(this, PkGoodsDetailActivity.class);
                    intent.putExtra("key_goods", data);
                }
                startActivity(intent);
            }
        }
    }

    @Override
    public void onBackPressed() {
        showLeaveDialog();
    }

    private void showLeaveDialog() {
        final CustomDialog dialog = new CustomDialog(this);
        dialog.setMessage(R.string.happy_buy_show_prize_leave_message);
        dialog.setRightButtonText(com.easemob.easeui.R.string.happy_buy_cancel);
        dialog.setRightButtonBackground(R.drawable.selector_btn_with_red_color);
        // The right button only dismisses the dialog and keeps editing. The left button dismisses
        // it and finishes, which drops the unsent show.
        dialog.setRightListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.setLeftButtonText(com.easemob.easeui.R.string.happy_buy_ok);
        dialog.setLeftButtonBackground(R.drawable.solid_gray_button);
        dialog.setLeftListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                finish();
            }
        });
        dialog.show();
    }

    private void showPictureSourceDialog() {
        // The avatar picker is used here only for its choice between camera and gallery.
        AvatarPickerDialog avatarPickerDialog = new AvatarPickerDialog(this);
        avatarPickerDialog.setCallback(new AvatarPickerDialog.AvatarPickerCallback() {
            @Override
            public void onTakePhoto() {
                openCamera();
            }

            @Override
            public void onChooseFromGallery() {
                pickImageFromGallery();
            }
        });
        avatarPickerDialog.show();
    }

    private void showSubmitDialog() {
        final CustomDialog dialog = new CustomDialog(this);
        dialog.setMessage(Html.fromHtml(getString(R.string.happy_buy_show_prize_confirm_message)));
        dialog.setMessageGravity(Gravity.LEFT);
        dialog.setRightButtonText(R.string.happy_buy_confirm);
        dialog.setRightButtonBackground(R.drawable.selector_btn_with_red_color);
        // Confirm runs submitShow, which validates again and shows its own toasts. The left button
        // returns to editing.
        dialog.setRightListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitShow();
                dialog.dismiss();
            }
        });
        dialog.setLeftButtonText(R.string.happy_buy_change);
        dialog.setLeftButtonBackground(R.drawable.solid_gray_button);
        dialog.setLeftListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * True only with a loaded detail, at least one picture and a description of 5 to 300
     * characters. For example, 4 characters gives false, 300 gives true and 301 gives false.
     */
    private boolean isSubmittable() {
        boolean enable = false;
        if (showDetail != null && selectedPictures != null && !selectedPictures.isEmpty()) {
            Editable descriptionText = shareContentEdit.getText();
            if (!TextUtils.isEmpty(descriptionText) && descriptionText.length() >= 5 && descriptionText.length()<=300) {
                enable = true;
            }
        }
        return enable;
    }

    private void submitShow() {
        // Same limits as isSubmittable, but here each failed check gets its own toast.
        if (selectedPictures == null || selectedPictures.isEmpty()) {
            Toast.makeText(this, R.string.happy_buy_show_prize_picture_missing, Toast.LENGTH_SHORT)
                    .show();
            return;
        }
        
        Editable descriptionText = shareContentEdit.getText();
        if (TextUtils.isEmpty(descriptionText) || descriptionText.length() < 5) {
            Toast.makeText(this, R.string.happy_buy_show_prize_content_too_less, Toast.LENGTH_SHORT).show();
            return;
        } else if (descriptionText.length() > 300) {
            Toast.makeText(this, R.string.happy_buy_show_prize_content_too_long, Toast.LENGTH_SHORT).show();
            return;
        }

        // Any earlier upload task is cancelled before a new one replaces it in the field.
        if (uploadTask != null) {
            uploadTask.cancel(true);
        }
        // The task gets its own list, so later adds or removals in selectedPictures do not change
        // the list it is uploading.
        List<PictureUploadTask.PictureItem> pictures = new ArrayList<PictureUploadTask.PictureItem>();
        pictures.addAll(selectedPictures);
        uploadTask = new PictureUploadTask(this, showDetail.id, pictures, new UploadListener(), shareTitleEdit
                .getText()
                .toString(), descriptionText
                .toString());
        uploadTask.execute();
    }

    private void removePicture(PictureUploadTask.PictureItem item) {
        // A removed server picture is only queued here and is deleted after a successful submit,
        // so leaving the screen keeps it. A local picture's bitmap is recycled at once.
        selectedPictures.remove(item);
        if(!TextUtils.isEmpty(item.url)){
            deletedPictureUrls.add(item.url);
        }
        if (item.bitmap != null) {
            item.bitmap.recycle();
            item.bitmap = null;
        }
        pictureAdapter.notifyDataSetChanged();
        updateSubmitState();
    }

    /**
     * onStart() opens the progress dialog that onSuccess() and onFailure() dismiss. On success,
     * pending deletions are sent and the screen closes; on failure the screen stays so the user
     * can retry.
     */
    private class UploadListener implements PictureUploadTask.TaskCallback {
        /**
         * Created in onStart and dismissed by whichever of onSuccess or onFailure follows.
         */
        private CustomProgressDialog progressDialog;

        @Override
        public void onStart() {
            progressDialog = new CustomProgressDialog(ShowPrizeActivity.this); 
            progressDialog.setMessage(getString(R.string.happy_buy_show_prize_ongoing));
            progressDialog.show();
        }

        @Override
        public void onSuccess() {
            progressDialog.dismiss();
            Toast.makeText(ShowPrizeActivity.this, R.string.happy_buy_show_prize_success,
                            Toast.LENGTH_SHORT).show();
            // The task gets a copy because DeletePicturesTask later removes exactly those urls
            // from deletedPictureUrls.
            List<String> deleteUrls=new ArrayList<String>();
            deleteUrls.addAll(deletedPictureUrls);
            new DeletePicturesTask(deleteUrls).execute();
            
            // Reports result code 65281 to the starting screen before closing.
            setResult(65281);
            finish();
        }

        @Override
        public void onFailure() {
            Toast.makeText(ShowPrizeActivity.this, R.string.happy_buy_show_prize_fail,
                            Toast.LENGTH_SHORT).show();
            progressDialog.dismiss();
        }
    }

    private class PictureAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            // With fewer than five pictures, one extra add cell follows them. For example, 3
            // pictures give 4 cells, and 5 pictures give 5 cells with no add cell. More than five
            // pictures, which a loaded detail can supply, still show only five cells.
            return selectedPictures.size() < 5 ? selectedPictures.size() + 1 : 5;
        }

        @Override
        public Object getItem(int position) {
            // The add cell sits past the end of the list, so null is returned for it.
            if (position < selectedPictures.size()) {
                return selectedPictures.get(position);
            }
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // New cells send their add and delete clicks to the activity's onClick. Recycled cells
            // keep these listeners and are only rebound.
            if (convertView == null) {
                convertView = new ShowPictureItem(ShowPrizeActivity.this);
                ((ShowPictureItem) convertView).setAspectRatio(1f);
                ((ShowPictureItem) convertView).setAddListener(ShowPrizeActivity.this);
                ((ShowPictureItem) convertView).setDeleteListener(ShowPrizeActivity.this);
            }

            ShowPictureItem showItem = (ShowPictureItem) convertView;
            // bindView(null) draws the add cell, which sits right after the last picture.
            if (selectedPictures.size() < 5 && position >= selectedPictures.size()) {
                // isFooter == true
                showItem.bindView(null);
            } else {
                showItem.bindView(selectedPictures.get(position));
            }
            return convertView;
        }
    }

    private Uri createImageFile() {
        // The file goes in the app's external pictures directory, and the millisecond timestamp
        // gives each capture a new file name.
        File dir = this.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        File file = new File(dir, System.currentTimeMillis() + ".jpg");
        FileUtils.createFile(file);
        // Also kept in the field, because onActivityResult reads the camera's output uri from
        // there.
        cameraImageUri = Uri.fromFile(file);
        return cameraImageUri;
    }

    private void pickImageFromGallery() {
        // Without a gallery app, the exception is logged and nothing else happens.
        try {
            Intent intent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            this.startActivityForResult(intent, REQUEST_GALLERY);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    private void openCamera() {
        // Cleared before each attempt. It is set again only when a camera app resolves and
        // createImageFile runs.
        cameraImageUri = null;
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // When no app can take pictures, the tap does nothing.
        if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, createImageFile());
            startActivityForResult(takePictureIntent, REQUEST_CAMERA);
        }
    }

    private class LoadPictureTask extends AsyncTask<Void, Void, Bitmap> {
        private Uri imageUri;
        private int imageSize;
        private int columnWidth;

        public LoadPictureTask(Uri imageUri) {
            this.imageUri = imageUri;
        }

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread, so the grid's column width is read here before decoding.
            // Because the factor is 1, the target is a square as wide as one column.
            columnWidth = pictureGrid.getColumnWidth();
            float w = 1f;
            imageSize = (int) (columnWidth * w);
        }

        @Override
        protected Bitmap doInBackground(Void... params) {
            // Decoding and scaling run off the UI thread. A null bitmap means nothing is added.
            Bitmap bitmap = BitmapUtils.loadScaled(ShowPrizeActivity.this, imageUri, columnWidth, imageSize);
            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            if (bitmap != null) {
                PictureUploadTask.PictureItem item = new PictureUploadTask.PictureItem();
                item.bitmap = bitmap;
                item.uri = imageUri;
                // Appended after any loaded server pictures, then the grid and the submit state
                // are refreshed.
                selectedPictures.add(item);
                pictureAdapter.notifyDataSetChanged();
                updateSubmitState();
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled picks and captures are ignored and leave the picture list unchanged.
        if (requestCode == REQUEST_GALLERY && resultCode == RESULT_OK) {
            if (data != null && data.getData() != null) {
                new LoadPictureTask(data.getData()).execute();
            }
        } else if (requestCode == REQUEST_CAMERA && resultCode == RESULT_OK) {
            if (cameraImageUri != null) {
                new LoadPictureTask(cameraImageUri).execute();
            }
        }
    }

    private class LoadShowDetailTask extends AsyncTask<Void,Void,ProductDetail>{
        @Override
        protected ProductDetail doInBackground(Void... params) {
            ProductDetail productDetail=null;
            // Without a session, no request is made and the result is null.
            Credentials session = UserManager.getSession(ShowPrizeActivity.this);
            if(session!=null&&goodsTerm!=-1&&goodsId!=-1){
                productDetail=ShowDataManager.getInstance().getShowByGidTerm(session, goodsId, goodsTerm);
            }
            return productDetail;
        }
        
        @Override
        protected void onPostExecute(ProductDetail result) {
            // A null result still goes through bindShowDetail, which then only keeps submit
            // disabled. The screen stays open and shows a toast.
            showDetail = result;
            bindShowDetail(showDetail);
            if(showDetail==null){
                Toast.makeText(ShowPrizeActivity.this,R.string.happy_buy_get_show_prize_id_fail,Toast.LENGTH_SHORT).show();
            }
        }
    }
    
    private class DeletePicturesTask extends AsyncTask<Void,Void,Void>{
        private List<String> pictureUrls;
        
        public DeletePicturesTask(List<String> pictureUrls){
            this.pictureUrls=pictureUrls;
        }
        
        @Override
        protected Void doInBackground(Void... params) {
            // Runs only after a successful upload, with the server urls the user removed.
            PictureUploader.deleteFiles(ShowPrizeActivity.this,pictureUrls);
            return null;
        }
        
        @Override
        protected void onPostExecute(Void result) {
            // Removes only the urls this task sent, so any queued in the meantime stay pending.
            deletedPictureUrls.removeAll(pictureUrls);
        }
    }

    private void bindShowDetail(ProductDetail showDetail) {
        if (showDetail != null) {
            // Status 8 selects the other title string, and together with a non-empty verifyComment
            // it also shows the comment view below.
            if(showDetail.status==8){
                ((TextView)findViewById(R.id.title)).setText(getString(R.string.happy_buy_status_modify_show));    
            }else{
                ((TextView)findViewById(R.id.title)).setText(getString(R.string.happy_buy_show_prize_title));
            }
            
            String title = getString(R.string.happy_buy_win_prize_format);
            prizeTitleView.setText(String.format(title, showDetail.goodsName));

            String termText = getString(R.string.happy_buy_term_format);
            termView.setText(String.format(termText, showDetail.term));

            // The lucky number is wrapped in a font tag in the theme's hex color and rendered
            // through Html.fromHtml.
            String luckNumberWithLabelAndColor = String.format(
                    "%s<font color=\"%s\"> %s</font>", 
                    getString(R.string.happy_buy_winner_view_lucky_number_prefx2),
                    ThemeManager.getInstance().getTheme().getThemeColorHex(),
                    showDetail.luckyNumber);
            winnerLuckyNumberView.setText(Html.fromHtml(luckNumberWithLabelAndColor));

            String buyCountText = getString(R.string.happy_buy_winner_view_user_cost_des_text1);
            // This format string takes the theme color first and the winner's count second.
            buyCountText = String.format(buyCountText, ThemeManager.getInstance().getTheme().getThemeColorHex(), showDetail.winnerNumCount);
            buyCountView.setText(Html.fromHtml(buyCountText));

            String announcedTimeText = getString(R.string.happy_buy_winner_view_user_date_des_text);
            announcedTimeText = String.format("%s %s",
                    announcedTimeText, showDetail.winnerTime);
            announcedTimeView.setText(announcedTimeText);
            
            // Only non-blank content replaces the description field. Setting it also fires the
            // watcher, which rechecks submit.
            if (!StringUtils.isBlank(showDetail.content)) {
                shareContentEdit.setText(showDetail.content);
            }
            
            if(showDetail.status==8&&!TextUtils.isEmpty(showDetail.verifyComment)){
                verifyCommentView.setVisibility(View.VISIBLE);
                verifyCommentView.setText(showDetail.verifyComment);
                // Takes focus, clears the selected state and sets it again 10 ms later through a
                // posted runnable.
                verifyCommentView.requestFocus();
                verifyCommentView.setSelected(false);
                UiUtils.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        verifyCommentView.setSelected(true);
                    }
                }, 10);
            }else{
                verifyCommentView.setVisibility(View.GONE);
            }
            
            // Server images replace the whole list: local bitmaps are recycled before clearing,
            // and blank urls are skipped. If images is null, the current pictures stay.
            if (showDetail.images != null) {
                // clear old pictures
                recycleBitmaps();
                selectedPictures.clear();
                for (String url : showDetail.images) {
                    if (!StringUtils.isBlank(url)) {
                        PictureUploadTask.PictureItem item=new PictureUploadTask.PictureItem();
                        item.url=url;
                        selectedPictures.add(item);
                    }
                }
            }
            pictureAdapter.notifyDataSetChanged();
        }
        // Runs even for a null detail, and in that case it disables submit.
        updateSubmitState();
    }

    private void updateSubmitState() {
        submitButton.setEnabled(isSubmittable());
    }

}
