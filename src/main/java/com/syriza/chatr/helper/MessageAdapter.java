/*
 * Shows a chat conversation in a RecyclerView, choosing a row layout for each message from its
 * sender and type codes: right-hand rows for own messages, left-hand rows for incoming ones, and
 * centre or ad rows for the rest. New messages are appended through addOrUpdateMessage, which may
 * first append an ad row. Own messages are recorded in messageIndex by key, so later markSent,
 * markReceived and markRead calls can change their status and refresh their rows. Image rows carry
 * upload or download overlays, driven by status codes that click handlers and Picasso callbacks
 * update on the shared messages list. Nearly every step catches its exceptions and logs them to
 * Crashlytics instead of letting them propagate.
 */
package com.syriza.chatr.helper;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.crashlytics.android.Crashlytics;
import com.syriza.chatr.activity.ChatActivity;
import com.syriza.chatr.dialog.ImagePreviewDialog;
import com.syriza.chatr.holder.AdHolder;
import com.syriza.chatr.holder.CenterMessageHolder;
import com.syriza.chatr.holder.EmptyHolder;
import com.syriza.chatr.holder.ImageLeftHolder;
import com.syriza.chatr.holder.ImageRightHolder;
import com.syriza.chatr.holder.MessageLeftHolder;
import com.syriza.chatr.holder.MessageRightHolder;
import com.syriza.chatr.util.AppUtils;
import com.syriza.chatr.util.ChatApi;
import com.syriza.chatr.util.ImageUtils;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.piyuapps.chat.R;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class MessageAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * View type codes returned by getItemViewType and matched in onCreateViewHolder; only their
     * distinctness matters to this class.
     */
    private final int typeMessageRight = 100;
    private final int typeImageRight = 101;
    private final int typeMessageLeft = 200;
    private final int typeImageLeft = 201;
    private final int typeCenter = 300;
    private final int typeAd = 400;
    private final int typeUnknown = 500;

    /**
     * Backing list for the rows; reset and setMessages replace it, and positions in it are what
     * messageIndex stores.
     */
    private ArrayList<Message> messages;
    private LayoutInflater inflater;
    private ChatActivity activity;
    /**
     * Self-reference so anonymous click listeners can pass this adapter to resendFileMessage,
     * where a bare this would mean the listener.
     */
    private MessageAdapter adapter;
    private String chatId;
    /**
     * -1 means the interval has not been read from config yet, and -100 turns ads off; any other
     * value is the current gap between ad rows.
     */
    private int adInterval = -1;

    /**
     * Maps a message key to that message's position in messages, so a status update can find its
     * row without searching the list.
     */
    private HashMap<String, Integer> messageIndex;

    public MessageAdapter(ChatActivity activity) {
        inflater = LayoutInflater.from(activity);
        this.activity = activity;
        this.adapter = this;

        // Starts every adapter with an empty chat id and a list holding only the welcome message.
        reset("");
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Every view type without an explicit branch, typeUnknown included, falls through the
        // conditional chain to an AdHolder.
        RecyclerView.ViewHolder viewHolder = null;

        try {
            viewHolder = (viewType == typeMessageRight) ?
                    new MessageRightHolder(activity, inflater.inflate(R.layout.row_message_right, parent, false)) :
                    (viewType == typeImageRight) ?
                            new ImageRightHolder(activity, inflater.inflate(R.layout.row_image_right, parent, false)) :
                            (viewType == typeMessageLeft) ?
                                    new MessageLeftHolder(activity, inflater.inflate(R.layout.row_message_left, parent, false)) :
                                    (viewType == typeImageLeft) ?
                                            new ImageLeftHolder(activity, inflater.inflate(R.layout.row_image_left, parent, false)) :
                                            (viewType == typeCenter) ?
                                                    new CenterMessageHolder(inflater.inflate(R.layout.row_message_center, parent, false)) :
                                                    new AdHolder(activity, inflater.inflate(R.layout.row_message_ad, parent, false));
        } catch (Exception e) {
            e.printStackTrace();
            Crashlytics.logException(e);
            // If inflation or holder construction throws, an empty View holder is returned so
            // RecyclerView never gets null; binding that holder later fails its cast and is only
            // logged.
            viewHolder = new EmptyHolder(new View(activity));
        }

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        try {
            // A holder whose class does not match the message's sender and type throws
            // ClassCastException in the casts below, and the outer catch only logs it.
            final Message message = messages.get(position);

            // Sender -1 is the local user (right side) and sender 1 is the other party (left
            // side); for both, type 2 is plain text and anything else is shown as an image row.
            if (message.getSender() == -1) {
                if (message.getType() == 2) {
                    final MessageRightHolder messageRightHolder = ((MessageRightHolder) holder);
                    messageRightHolder.messageText.setText(message.getText());
                    messageRightHolder.timeText.setText(AppUtils.formatTime(message.getTime()));
                    updateStatusIcon(messageRightHolder.statusIcon, message.getStatus(), message.getType());
                } else {
                    final ImageRightHolder imageRightHolder = ((ImageRightHolder) holder);
                    // A text starting with the FILE_PATH marker is a local file path once the
                    // marker is stripped; otherwise the text is used as a URL.
                    final File file = new File(message.getText().replace("**FILE_PATH**", ""));
                    if (message.getType() == 3) {
                        RequestCreator picRequest = (message.getText().startsWith("**FILE_PATH**")) ? Picasso.with(activity).load(file) : Picasso.with(activity).load(message.getText());
                        picRequest.error(android.R.drawable.stat_notify_error).into(imageRightHolder.image);
                        imageRightHolder.itemView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                (new ImagePreviewDialog(activity, ((BitmapDrawable) imageRightHolder.image.getDrawable()).getBitmap())).show();
                            }
                        });
                    }

                    imageRightHolder.timeText.setText(AppUtils.formatTime(message.getTime()));
                    imageRightHolder.transferIcon.setImageResource(R.drawable.upload_white_24dp);
                    // Both overlays get the translucent background on every bind, because a
                    // recycled holder may have come from a different row.
                    applyProgressBackground(imageRightHolder.progressLayout);
                    applyProgressBackground(imageRightHolder.retryLayout);

                    imageRightHolder.progressLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                // Requests are keyed by the message time, so tapping the progress
                                // overlay cancels the upload for this message and offers retry
                                // instead.
                                ChatApi.cancelRequest(Long.valueOf(message.getTime()));
                                v.setVisibility(View.GONE);
                                imageRightHolder.retryLayout.setVisibility(View.VISIBLE);
                            } catch (Exception e) {
                                e.printStackTrace();
                                Crashlytics.logException(e);
                            }
                        }
                    });

                    imageRightHolder.retryLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                // Resending needs the adapter and chatId so the upload can report
                                // back to this list; the overlays swap only if the call does not
                                // throw.
                                ImageUtils.getInstance().resendFileMessage(message, activity, adapter, chatId);
                                imageRightHolder.progressLayout.setVisibility(View.VISIBLE);
                                v.setVisibility(View.GONE);
                            } catch (Exception e) {
                                e.printStackTrace();
                                Crashlytics.logException(e);
                            }
                        }
                    });

                    // Status -1 (unsent) shows the progress overlay, upload state 3 shows retry,
                    // and any other state hides both.
                    if (message.getStatus() == -1) {
                        imageRightHolder.progressLayout.setVisibility(View.VISIBLE);
                        imageRightHolder.retryLayout.setVisibility(View.GONE);
                    } else if (message.getUploadState() == 3) {
                        imageRightHolder.progressLayout.setVisibility(View.GONE);
                        imageRightHolder.retryLayout.setVisibility(View.VISIBLE);
                    } else {
                        imageRightHolder.progressLayout.setVisibility(View.GONE);
                        imageRightHolder.retryLayout.setVisibility(View.GONE);
                        // The listeners set just above are removed again here, so a finished row
                        // does not react to taps on its hidden overlays.
                        imageRightHolder.progressLayout.setOnClickListener(null);
                        imageRightHolder.retryLayout.setOnClickListener(null);
                    }

                    updateStatusIcon(imageRightHolder.statusIcon, message.getStatus(), message.getType());
                }
            } else if (message.getSender() == 1) {
                if (message.getType() == 2) {
                    MessageLeftHolder messageLeftHolder = ((MessageLeftHolder) holder);
                    messageLeftHolder.messageText.setText(message.getText());
                    messageLeftHolder.timeText.setText(AppUtils.formatTime(message.getTime()));

                } else {
                    final ImageLeftHolder imageLeftHolder = ((ImageLeftHolder) holder);
                    imageLeftHolder.timeText.setText(AppUtils.formatTime(message.getTime()));
                    // Incoming image rows get no status icon; only the download arrow is set.
                    imageLeftHolder.transferIcon.setImageResource(R.drawable.download);

                    if (AppUtils.isNotNull(message.getCaption())) {
                        imageLeftHolder.captionText.setText(message.getCaption());
                    } else {
                        // The caption is cleared explicitly so a recycled holder does not keep the
                        // previous row's caption.
                        imageLeftHolder.captionText.setText("");
                    }

                    applyProgressBackground(imageLeftHolder.progressLayout);
                    applyProgressBackground(imageLeftHolder.downloadLayout);

                    // Sets overlays and starts the Picasso load that matches the message's current
                    // download status.
                    bindDownloadImage(message, imageLeftHolder, position);

                    imageLeftHolder.imageLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Status 2 is not downloaded, 5 is downloading and 4 is downloaded, so
                            // a tap starts, cancels or previews accordingly; other statuses ignore
                            // taps.
                            switch (message.getStatus()) {
                                case 2: {
                                    // At bind time messages.get(position) is the same object as
                                    // message, so bindDownloadImage sees the new status 5 and
                                    // starts a tagged full download.
                                    messages.get(position).setStatus(5);
                                    bindDownloadImage(message, imageLeftHolder, position);
                                    break;
                                }
                                case 4: {
                                    (new ImagePreviewDialog(activity, ((BitmapDrawable) imageLeftHolder.image.getDrawable()).getBitmap())).show();
                                    break;
                                }
                                case 5: {
                                    messages.get(position).setStatus(2);
                                    // Cancelling by the message time removes the request that
                                    // bindDownloadImage tagged with the same value in the
                                    // downloading state.
                                    Picasso.with(activity).cancelTag(Long.valueOf(message.getTime()));
                                    bindDownloadImage(message, imageLeftHolder, position);
                                    break;
                                }
                            }
                        }
                    });

                }
            } else {
                // Messages with any other sender are type 5 centre text or, failing that, treated
                // as an ad row.
                if (message.getType() == 5) {
                    CenterMessageHolder centerMessageHolder = ((CenterMessageHolder) holder);
                    centerMessageHolder.messageText.setText(message.getText());

                } else {
                    AdHolder adHolder = ((AdHolder) holder);

                    adHolder.loadAd();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();

            Crashlytics.logException(e);
        }
    }

    @Override
    public int getItemViewType(int position) {
        try {
            final Message message = messages.get(position);

            // The checks mirror onBindViewHolder so each position gets a holder its bind branch
            // can cast.
            if (message.getSender() == -1) {
                return (message.getType() == 2) ? typeMessageRight : typeImageRight;
            } else if (message.getSender() == 1) {
                return (message.getType() == 2) ? typeMessageLeft : typeImageLeft;
            } else {
                    // A message with another sender and a type other than 5 or 4 drops through to
                    // typeUnknown, which onCreateViewHolder also turns into an AdHolder.
                    if (message.getType() == 5) {
                        return typeCenter;

                    } else if (message.getType() == 4) {
                        return typeAd;

                    }
            }
        } catch (Exception e) {
            e.printStackTrace();

            Crashlytics.logException(e);
        }

        // Also reached after a logged exception, such as a position outside the list.
        return typeUnknown;
    }

    @Override
    public int getItemCount() {
        // Null only if setMessages was given null; the constructor always leaves a list behind.
        return (messages == null) ? 0 : messages.size();
    }


    public Message addOrUpdateMessage(int sender, Message holderMessage, final String messageKey, String text, long timeStamp, int type) {
        try {
            // Runs before the new message is added, so an ad row due at this size goes in ahead of
            // it.
            insertNativeAd();
            if (holderMessage == null) {
                // A passed-in holderMessage is reused and overwritten, so the caller keeps a
                // reference to the very object that goes into the list.
                holderMessage = new Message(text, timeStamp, type, sender);
            } else {
                holderMessage.setText(text);
                holderMessage.setTime(timeStamp);
                holderMessage.setSender(sender);
                holderMessage.setType(type);
            }
            // Own messages are indexed so their delivery status can be updated later
            if (sender == -1) {
                // messages.size() is read before the add, so it is the index the new message will
                // occupy.
                messageIndex.put(messageKey, messages.size());
                // Status -1 makes the row show the unsent icon and, for images, the progress
                // overlay until a mark call changes it.
                holderMessage.setStatus(-1);
            }
            messages.add(holderMessage);
            notifyItemInserted(messages.size() - 1);
        } catch (Exception e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        } catch (Error e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        }
        return holderMessage;
    }

    /**
     * Sets status 2 on an indexed own message and redraws its row; unknown or null keys do
     * nothing.
     */
    public void markReceived(String messageKey) {
        try {
            if (messageIndex == null) {
                messageIndex = new HashMap<String, Integer>();
            }
            if (AppUtils.isNotNull(messageKey)) {
                if (messageIndex.containsKey(messageKey)) {
                    // The stored index is read twice; an index past the end of the list throws,
                    // and the catch only logs it.
                    if (AppUtils.isNotNull(messages.get(messageIndex.get(messageKey)))) {
                        int index = messageIndex.get(messageKey);
                        messages.get(index).setStatus(2);
                        notifyItemChanged(index);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        }
    }

    /**
     * Sets status 1 on an indexed own message; same lookup and failure handling as markReceived.
     */
    public void markSent(String messageKey) {
        try {
            if (AppUtils.isNotNull(messageKey)) {
                if (messageIndex == null) {
                    messageIndex = new HashMap<String, Integer>();
                }
                if (AppUtils.isNotNull(messageKey)) {
                    if (messageIndex.containsKey(messageKey)) {
                        if (AppUtils.isNotNull(messages.get(messageIndex.get(messageKey)))) {
                            int index = messageIndex.get(messageKey);
                            messages.get(index).setStatus(1);
                            notifyItemChanged(index);
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        }
    }

    /**
     * Sets status 3, for which updateStatusIcon has no case, so the row keeps whichever icon it
     * showed before.
     */
    public void markRead(String messageKey) {
        try {
            if (AppUtils.isNotNull(messageKey)) {
                if (messageIndex == null) {
                    messageIndex = new HashMap<String, Integer>();
                }
                if (AppUtils.isNotNull(messageKey)) {
                    if (messageIndex.containsKey(messageKey)) {
                        if (AppUtils.isNotNull(messages.get(messageIndex.get(messageKey)))) {
                            int index = messageIndex.get(messageKey);
                            messages.get(index).setStatus(3);
                            notifyItemChanged(index);
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        }
    }

    /**
     * Type 3 rows use the variant drawn over media; any status other than -1, 1 or 2 leaves the
     * image view unchanged.
     */
    private void updateStatusIcon(ImageView imageView, int status, int type) {
        try {
            switch (status) {
                case -1:
                    switch (type) {
                        case 3: {
                            imageView.setImageResource(R.drawable.message_unsent_onmedia);
                            break;
                        }
                        default: {
                            imageView.setImageResource(R.drawable.message_unsent);
                            break;
                        }
                    }

                    break;
                case 1:
                    switch (type) {
                        case 3: {
                            imageView.setImageResource(R.drawable.message_got_receipt_from_server_onmedia);
                            break;
                        }
                        default: {
                            imageView.setImageResource(R.drawable.message_sent);
                            break;
                        }
                    }
                    break;
                case 2:
                    switch (type) {
                        case 3: {
                            imageView.setImageResource(R.drawable.message_got_read_receipt_from_target_onmedia);
                            break;
                        }
                        default: {
                            imageView.setImageResource(R.drawable.message_received);
                            break;
                        }
                    }
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        }
    }

    /**
     * Clears both the list and the index, so keys recorded for the previous chat no longer
     * resolve; adInterval is left as it was.
     */
    public void reset(String chatId) {
        this.chatId = chatId;

        messageIndex = new HashMap<String, Integer>();
        messages = new ArrayList<>();
        // The welcome text comes from config with a string resource as the fallback, and type 5
        // gives it the centre layout when its sender is neither -1 nor 1.
        Message welcomeMessage = new Message(AppUtils.getConfigValue(activity, "welcome_message", activity.getString(R.string.welcome_message)), 0, 5);
        messages.add(0, welcomeMessage);
        notifyDataSetChanged();
    }

    public void setMessages(ArrayList<Message> messages) {
        // The given list is stored itself, so later changes the caller makes to it show up here
        // without any notify call.
        this.messages = messages;
        messageIndex = new HashMap<String, Integer>();
        for (int i = 0; i < messages.size(); i++) {
            if (messages.get(i).getSender() == -1) {
                // Own messages are keyed by their time as a decimal string, for example time 1700
                // gives key "1700", so mark calls must use that form to find them.
                messageIndex.put(messages.get(i).getTime() + "", i);
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Returns the live list, not a copy; edits through it need a notify call from the caller to
     * reach the view.
     */
    public ArrayList<Message> getMessages() {
        return messages;
    }

    private void insertNativeAd() {
        try {
            // A non-numeric config value throws NumberFormatException, which is logged, and then
            // no ad is added for this message.
            int nativeAdsUpperLimit = Integer.parseInt(AppUtils.getConfigValue(activity, "nativeAdsUpperLimit", "48"));
            int nativeAdsLowerLimit = Integer.parseInt(AppUtils.getConfigValue(activity, "nativeAdsLowerLimit", "20"));

            if(adInterval == -1) {
                adInterval = nativeAdsUpperLimit;
            }

            // -100 disables ads; otherwise the interval shrinks by a quarter down to the lower limit
            if (adInterval != -100 && messages.size() % adInterval == 0) {
                messages.add(new Message("", 0, 4));
                notifyItemInserted(messages.size() - 1);
                if (adInterval > nativeAdsLowerLimit) {
                    adInterval = (3 * adInterval) >> 2;
                } else {
                    adInterval = nativeAdsLowerLimit;
                }
            }

        } catch (Exception e) {
            e.printStackTrace();

            Crashlytics.logException(e);
        }
    }

    private void applyProgressBackground(View view) {
        // Builds a fresh 40 percent black background for each call instead of sharing one drawable
        // between views.
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(activity.getResources().getColor(R.color.black_40_percent));
        if (view.getId() == R.id.progress_cancel_lay) {
            shape.setShape(GradientDrawable.OVAL);
        } else {
            shape.setShape(GradientDrawable.RECTANGLE);
        }
        // A radius of half the loader height rounds the rectangle's ends; for example, a 48 px
        // loader height gives a 24 px radius.
        shape.setCornerRadius(activity.getResources().getDimensionPixelSize(R.dimen.progress_media_loader_height) / 2);
        AppUtils.setBackground(view, shape);
    }


    /**
     * Binds one incoming image row from its status and starts a Picasso load whose callback then
     * moves the row to its next state.
     */
    private void bindDownloadImage(final Message message, final ImageLeftHolder holder, final int position) {
        try {
            RequestCreator picRequest = Picasso.with(activity).load(message.getText());
            switch (message.getStatus()) {
                case 2: {
                    holder.progressLayout.setVisibility(View.GONE);
                    holder.downloadLayout.setVisibility(View.VISIBLE);
                    if (AppUtils.isNotNull(message.getThumbnail())) {
                        ImageUtils.getInstance().setCompressedImage(holder.image, message.getThumbnail());
                    }
                    // In the not-downloaded state only a tiny preview is fetched; the default "16"
                    // resizes it to 16 by 16 pixels.
                    int compresionFactor = Integer.parseInt(AppUtils.getConfigValue(activity, "image_resize_picasso", "16"));
                    picRequest.resize(compresionFactor, compresionFactor);
                    if ("true".equals(AppUtils.getConfigValue(activity, "image_centered", "true"))) {
                        picRequest.centerCrop();
                    }
                    break;
                }
                case 4: {
                    holder.progressLayout.setVisibility(View.GONE);
                    holder.downloadLayout.setVisibility(View.GONE);
                    break;
                }
                case 5: {
                    holder.progressLayout.setVisibility(View.VISIBLE);
                    holder.downloadLayout.setVisibility(View.GONE);
                    if (AppUtils.isNotNull(message.getThumbnail())) {
                        ImageUtils.getInstance().setCompressedImage(holder.image, message.getThumbnail());
                    }
                    // The tag lets the click handler cancel exactly this download through
                    // Picasso.cancelTag.
                    picRequest.tag(Long.valueOf(message.getTime()));
                    break;
                }
            }
            // Using the current drawable as both placeholder and error keeps the thumbnail visible
            // while loading and after a failed load.
            if (AppUtils.isNotNull(holder.image.getDrawable())) {
                picRequest.placeholder(holder.image.getDrawable());
                picRequest.error(holder.image.getDrawable());
            }

            picRequest.into(holder.image, new Callback() {
                @Override
                public void onSuccess() {
                    try {
                        // In the not-downloaded state a successful load is only the preview, so it
                        // is compressed and stored as the thumbnail for later binds.
                        if (message.getStatus() == 2) {
                            try {
                                String compressedImage = ImageUtils.getInstance().compressDrawable(holder.image.getDrawable());
                                if (AppUtils.isNotNull(compressedImage)) {
                                    messages.get(position).setThumbnail(compressedImage);
                                }
                            } catch (Error e) {
                                e.printStackTrace();
                            }
                        } else {
                            holder.progressLayout.setVisibility(View.GONE);
                            holder.downloadLayout.setVisibility(View.GONE);
                            // A successful full download marks the message as downloaded (4), so
                            // the next tap opens the preview.
                            messages.get(position).setStatus(4);
                        }
                    } catch (Exception e) {
                        Crashlytics.logException(e);
                    }
                }

                @Override
                public void onError() {
                    try {
                        // A failed full download goes back to the not-downloaded state (2) with
                        // the download button showing; a failed preview load changes nothing.
                        if (message.getStatus() != 2) {
                            holder.progressLayout.setVisibility(View.GONE);
                            holder.downloadLayout.setVisibility(View.VISIBLE);
                            messages.get(position).setStatus(2);
                        }
                    } catch (Exception e) {
                        Crashlytics.logException(e);
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        }
    }
}
