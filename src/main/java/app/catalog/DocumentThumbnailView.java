/*
 * Builds a vertical tile with a ColorStripImageView thumbnail above a two-line name label, both
 * 250 pixels wide. The constructor takes the image from a drawable resource through BitmapLoader
 * when iconResID is non-zero, and otherwise from iconFileName on disk. setFullFileName can later
 * swap in a PNG found next to the document. setItemType passes the marker type on to the image
 * view, and select or deselect change the tile background.
 */
package app.catalog;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fennotia.javelin3.JavelinFiles;

public class DocumentThumbnailView extends LinearLayout
{
	/////////////////////
	// Members
	//
	private String
			fullFileName = "";
	private String
			thumbnailPath = "";
	private ColorStripImageView
			thumbnailView = null;
	private TextView
			nameView = null;
	private Context
			context = null;

	Paint paint = new Paint(Paint.LINEAR_TEXT_FLAG);

	//Constructor
	public DocumentThumbnailView(Context context,
								 int iconResID,
								 String iconFileName,
								 String name) {
		super(context);

		setOrientation(VERTICAL);
		setGravity(Gravity.CENTER_HORIZONTAL);

		this.context = context;

		this.thumbnailView = new ColorStripImageView(context);

		thumbnailView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

		// Only a non-empty file name turns the frame flag on, even when the image actually comes
		// from a resource.
		if ((iconFileName == null) || (iconFileName.length() == 0))
		{
			thumbnailView.setDrawFrame(false);
		}
		else
		{
			thumbnailView.setDrawFrame(true);
		}

		// The resource bitmap is rescaled to 250x352 whatever its shape, so a landscape resource
		// ends up at portrait size. The resource must decode, because a null bitmap from
		// BitmapLoader would make createScaledBitmap throw.
		if (iconResID != 0)
		{
			Bitmap bmp = BitmapLoader.loadScaledBitmap(this.context, iconResID);

			Bitmap scaledbitmap = Bitmap.createScaledBitmap(bmp, 250, 352, false);

			setBitmap(scaledbitmap);

		}
		else
		{
			Bitmap bmp = BitmapFactory.decodeFile(iconFileName);
			// A missing or undecodable file leaves the view without an image.
			if (bmp != null)
			{

				Bitmap scaledBitmap = null;

				// landscape or square image
				if (bmp.getHeight() <= bmp.getWidth())
				{
					scaledBitmap = Bitmap.createScaledBitmap(bmp, 352, 250, false);
				}
				// portrait image
				else
				{
					scaledBitmap = Bitmap.createScaledBitmap(bmp, 250, 352, false);
				}

				setBitmap(scaledBitmap);

			}
		}

		 // These fixed 250x262 params replace the weighted params that setBitmap set above; a
		 // later setBitmap call sets the weighted ones again.
		 final LayoutParams imageparams = new LayoutParams(250, 262);
		addView(thumbnailView, imageparams);

		nameView = new TextView(context);

		nameView.setMaxLines(2);

		nameView.setGravity(Gravity.CENTER);

		nameView.setTextColor(Color.BLACK);
		nameView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 8);

		nameView.setText(name);

		final LayoutParams name_params = new LayoutParams(250, 90);

		this.addView(nameView, name_params);

	}

	public void setEllipsizeEnd()
	{
		this.nameView.setEllipsize(TextUtils.TruncateAt.END);
	}

	public void setEllipsizeMarquee()
	{
		this.nameView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
	}

	public String getFullFileName() {
		return fullFileName;
	}

	public void setBitmap(Bitmap bmp)
	{
		thumbnailView.setImageBitmap(bmp);

		// Width fills the parent, height follows the image, and weight 4 shares the tile's
		// vertical space with the name label, whose params carry no weight.
		final LayoutParams imageparams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 4.0f);
		thumbnailView.setLayoutParams(imageparams);

	}

	public void setFileName(String filename)
	{
		nameView.setText(filename);
	}

	/**
	 * Portrait images become 250x352 and landscape or square ones 352x250, so a 600x400 PNG
	 * becomes 352x250. FIT_CENTER then scales it to fit the view, replacing the constructor's
	 * CENTER_INSIDE.
	 */
	private void setBitmapFile(String filename)
	{
		Bitmap bmp = BitmapFactory.decodeFile(filename);
		if (bmp != null)
		{
			Bitmap scaledBitmap = null;

			// portrait image
			if (bmp.getHeight() > bmp.getWidth())
			{
				scaledBitmap = Bitmap.createScaledBitmap(bmp, 250, 352, false);
			}
			else
			{
				scaledBitmap = Bitmap.createScaledBitmap(bmp, 352, 250, false);
			}

			setBitmap(scaledBitmap);
			thumbnailView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		}
	}
	public void setFullFileName(String fullFileName)
	{
		this.fullFileName = fullFileName;
		// Tries the path from stripExtension plus .png first, then the full name with .png
		// appended, such as /docs/a.pdf.png. If neither file exists, the current image and
		// thumbnailPath stay unchanged.
		String thumbnailFilename = JavelinFiles.stripExtension(fullFileName) + ".png";
		if (JavelinFiles.fileExists(thumbnailFilename))
		{
			this.thumbnailPath = thumbnailFilename;
			setBitmapFile(thumbnailFilename);
		}
		else
		{
			thumbnailFilename = fullFileName + ".png";
			if (JavelinFiles.fileExists(thumbnailFilename))
			{
				this.thumbnailPath = thumbnailFilename;
				setBitmapFile(thumbnailFilename);
			}
		}

	}

	public void setItemType(int flag)
	{
		thumbnailView.setType(flag);
	}

	public void select()
	{
		setBackgroundColor(Color.LTGRAY);
	}

	public void deselect()
	{
		setBackgroundColor(Color.TRANSPARENT);
	}

}
