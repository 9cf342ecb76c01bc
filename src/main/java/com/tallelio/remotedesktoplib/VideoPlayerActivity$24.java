package com.tallelio.remotedesktoplib;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

/**
 * List rows for the button picker. Each position maps through indices to a button label and an
 * icon id.
 */
final class VideoPlayerActivity$24 extends ArrayAdapter<Integer>
{
  final VideoPlayerActivity activity;
  final Integer[] indices;
  final int[] drawableIds;

  VideoPlayerActivity$24(VideoPlayerActivity activity, Context context, Integer[] items, Integer[] indices, int[] drawableIds)
  {
    super(context, android.R.layout.select_dialog_item, android.R.id.text1, items);
    this.activity = activity;
    this.indices = indices;
    this.drawableIds = drawableIds;
  }

  @Override
  public final View getView(int position, View convertView, ViewGroup parent)
  {
    View view = super.getView(position, convertView, parent);
    TextView tv = (TextView)view.findViewById(android.R.id.text1);
    tv.setText(this.activity.controlLayout.buttons[this.indices[position].intValue()].label);

    Bitmap b = ((BitmapDrawable)ContextCompat.getDrawable(this.activity, this.drawableIds[this.indices[position].intValue()])).getBitmap();
    float scale = this.activity.getResources().getDisplayMetrics().density;
    // Converts 50 dp to pixels, rounding to nearest. At density 2.0 this gives 100 px.
    int size = (int)(50.0F * scale + 0.5F);
    b = Bitmap.createScaledBitmap(b, size, size, true);

    tv.setCompoundDrawablesWithIntrinsicBounds(new BitmapDrawable(this.activity.getResources(), b), null, null, null);

    // Sets 5 dp of padding between icon and text. At density 2.0 that is 10 px.
    tv.setCompoundDrawablePadding((int)(5.0F * this.activity.getResources().getDisplayMetrics().density + 0.5F));
    return view;
  }
}
