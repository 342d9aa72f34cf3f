/*
 * Uploads an image to wallbase.cc from a dialog that lets the user enter tags. The constructor
 * inflates the dialog layout, and Mediator keeps its widgets; getUploaderRunnable reads the tags
 * at that moment into a Parcelable runnable. The runnable sends four POSTs in sequence, each with
 * the site's cookies. The first sends the file as multipart data, and the next two send the file
 * name with its type and then the tags. The last sends per-image fields keyed by the file's MD5.
 * Success is the AND of all four results; the messenger always gets a finish message and, when the
 * result is false, an error after it.
 */
package com.braneno.goodfonandroid.sites.wallbase;

import android.app.Activity;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.braneno.goodfonandroid.R;
import com.braneno.goodfonandroid.sites.SitesManager;
import com.braneno.goodfonandroid.sites.SitesManager.Site;
import com.braneno.goodfonandroid.sites.Uploader;
import com.braneno.goodfonandroid.utils.ItemInfo;
import com.braneno.goodfonandroid.utils.MultiPartFormData;
import com.braneno.goodfonandroid.utils.Utils;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;

public final class UploaderWallbase extends Uploader
{
  private final View view;
  private final Mediator mediator;
  
  /**
   * Create this Uploader for a file
   * 
   * @param activity
   *          - activity to get View and Resources
   * @param file
   *          - file to upload
   */
  public UploaderWallbase(Activity activity, File file)
  {
    super(file, activity);
    // The layout is inflated with no parent, and this same view is both handed to Mediator and
    // returned by getView.
    View inflateView = activity.getLayoutInflater().inflate(R.layout.dialog_upload_goodfon, null);
    this.view = inflateView;
    this.mediator = new Mediator(inflateView);
  }
  
  /**
   * Wraps the inflated dialog's widgets: it toggles the extra panel from the spinner and gives
   * back the typed tags.
   */
  private static final class Mediator
  {
    private final LinearLayout carsTab;
    private final Spinner spinner;
    private final EditText editText;
    
    public Mediator(View view)
    {
      this.editText = (EditText) view.findViewById(R.id.dialog_upload_goodfon_textedit);
      this.carsTab = (LinearLayout) view.findViewById(R.id.dialog_upload_goodfon_cartab);
      this.spinner = (Spinner) view.findViewById(R.id.dialog_upload_goodfon_spinner);
      this.spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
      {
        @Override
        public final void onItemSelected(AdapterView<?> parent, View view, int position, long id)
        {
          // Only the spinner item at index 14 shows the panel; any other selection hides it, and
          // the panel's contents are not read by the upload.
          carsTab.setVisibility(14 == position ? View.VISIBLE : View.GONE);
        }
        
        @Override
        public final void onNothingSelected(AdapterView<?> parent)
        {
          /*do nothing*/
        }
      });
    }
    
    public final String getTags()
    {
      return editText.getText().toString();
    }
  }
  
  @Override
  protected final Site getSite()
  {
    return Site.wallbase;
  }
  
  @Override
  public final ParcelableRunnable getUploaderRunnable()
  {
    // The tags are copied when the runnable is created, so edits made to the text field afterwards
    // are not sent.
    return new MyParcelableRunnable(file, mediator.getTags());
  }
  
  @Override
  public final boolean isFileValid()
  {
    return true;
  }
  
  @Override
  public final boolean isNotReady()
  {
    return false;
  }
  
  @Override
  public final View getView()
  {
    return view;
  }
  
  private static class MyParcelableRunnable extends ParcelableRunnable
  {
    /**
     * newArray clamps a negative size to zero, so newArray(-3) returns an empty array instead of
     * throwing NegativeArraySizeException.
     */
    public static final Parcelable.Creator<MyParcelableRunnable> CREATOR = new Parcelable.Creator<MyParcelableRunnable>()
    {
      @Override
      public final MyParcelableRunnable createFromParcel(Parcel in)
      {
        return new MyParcelableRunnable(in);
      }
      
      @Override
      public final MyParcelableRunnable[] newArray(int size)
      {
        return new MyParcelableRunnable[Math.max(0, size)];
      }
    };
    private final File file;
    private final String tags;
    
    public MyParcelableRunnable(File file, String tags)
    {
      this.file = file;
      this.tags = tags;
    }
    
    private MyParcelableRunnable(Parcel source)
    {
      // Only the absolute path crosses the parcel, so the rebuilt File points to whatever exists
      // at that path; the read order, path then tags, must match writeToParcel.
      this.file = new File(source.readString());
      this.tags = source.readString();
    }
    
    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
      dest.writeString(file.getAbsolutePath());
      dest.writeString(tags);
    }
    
    @Override
    public void run()
    {
      boolean isUploaded = false;
      HttpURLConnection con = null;
      try
      {
        messenger.sendConnecting();
        // первая страница upload
        con = (HttpURLConnection) new URL("https://wallbase.cc/upload2.php").openConnection();
        // Cookies and headers have to be set before the request is sent, because HttpURLConnection
        // rejects request properties once connected.
        SitesManager.setCookies(Site.wallbase, con);
        MultiPartFormData sendFile =
            new MultiPartFormData(MultiPartFormData.Method.POST, con, "utf-8");
        sendFile.setProperty("User-Agent", "Shockwave Flash");
        sendFile.setProperty("Accept", "text/*");
        // The URL-encoded name is used both as the multipart file name and as the Filename field,
        // so "my pic.jpg" is sent as "my+pic.jpg".
        String encoded_file_name = URLEncoder.encode(file.getName(), "utf-8");
        sendFile
            .setFile(file, encoded_file_name, "Filedata", "application/octet-stream");
        sendFile.addData("Filename", encoded_file_name);
        sendFile.addData("folder", "/uploads");
        sendFile.addData("fileext", "*.jpg;*.png;*.gif");
        sendFile.addData("Upload", "Submit Query");
        isUploaded = sendFile.doUpload(messenger);
        // вторая страница upload
        con = (HttpURLConnection) new URL("https://wallbase.cc/index.php/upload/upload_oncomplete/")
            .openConnection();
        sendFile = new MultiPartFormData(MultiPartFormData.Method.POST, con, "utf-8");
        final String name = file.getName();
        // The type comes from the text after the last dot, so "a.b.png" gives "png"; with no dot,
        // lastIndexOf returns -1 and the whole name is passed.
        String post = "name=" + encoded_file_name + "&type="
            + ItemInfo.ImageType.getFromString(name.substring(name.lastIndexOf('.') + 1)).getExtWithDot();
        con.setRequestProperty("Host", "wallbase.cc");
        con.setRequestProperty("Connection", "keep-alive");
        // Content-Length is the UTF-8 byte count of the body rather than its character count, so
        // it stays correct even if the body has multi-byte characters.
        con.setRequestProperty("Content-Length", Integer.toString(post.getBytes("utf-8").length));
        con.setRequestProperty("Accept", "*/*");
        con.setRequestProperty("Origin", "http://walbase.cc");
        con.setRequestProperty("X-Requested-With", "XMLHttpRequest");
        con.setRequestProperty("User-Agent", "Mozilla/5.0 (X11; Linux i686) AppleWebKit/537.36");
        con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        con.setRequestProperty("Referer", "http://wallbase.cc/upload");
        con.setRequestProperty("Accept-Encoding", "gzip");
        SitesManager.setCookies(Site.wallbase, con);
        sendFile.addRawData(post);
        isUploaded &= sendFile.doRawPost();
        // третья страница upload
        con = (HttpURLConnection) new URL("https://wallbase.cc/tags/id2info/").openConnection();
        sendFile = new MultiPartFormData(MultiPartFormData.Method.POST, con, "utf-8");
        // The encoded tags are kept and sent again in the last request.
        final String encodedTags = URLEncoder.encode(tags, "utf-8");
        post = "tags=" + encodedTags + "&tagid=0";
        con.setRequestProperty("Host", "wallbase.cc");
        con.setRequestProperty("Connection", "keep-alive");
        con.setRequestProperty("Content-Length", Integer.toString(post.getBytes("utf-8").length));
        con.setRequestProperty("Accept", "*/*");
        con.setRequestProperty("Origin", "http://walbase.cc");
        con.setRequestProperty("X-Requested-With", "XMLHttpRequest");
        con.setRequestProperty("User-Agent", "Mozilla/5.0 (X11; Linux i686) AppleWebKit/537.36");
        con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        con.setRequestProperty("Referer", "http://wallbase.cc/upload");
        con.setRequestProperty("Accept-Encoding", "gzip");
        SitesManager.setCookies(Site.wallbase, con);
        sendFile.addRawData(post);
        isUploaded &= sendFile.doRawPost();
        // последняя страница upload
        con =
            (HttpURLConnection) new URL("https://wallbase.cc/index.php/upload/do_upload")
                .openConnection();
        sendFile = new MultiPartFormData(MultiPartFormData.Method.POST, con, "utf-8");
        int[] imageSizes = UploaderWallbase.getSizes(file);
        // The first two entries of the sizes array are joined with "x", so 1920 and 1080 give
        // "1920x1080".
        String sizes = imageSizes[0] + "x" + imageSizes[1];
        // the upload is named by its file's MD5, as the site stores it
        final String md5 = Utils.md5(file);
        // %5B and %5D are the percent-encoded [ and ], so each field becomes inp[md5][name]; for
        // an md5 of "abc", "&inp%5Babc%5D%5Bboard%5D=2" decodes to inp[abc][board]=2, and
        // inp_global_tags is sent empty.
        final String inp = "&inp%5B" + md5 + "%5D%5B";
        post =
            "inp_global_tags=" + inp + "filename%5D=" + encoded_file_name + inp + "md5%5D=" + md5 + inp + "board%5D=2"
                + inp + "tags%5D=" + encodedTags + inp + "purity%5D=0" + inp + "source%5D=" + inp + "size%5D="
                + sizes
                + inp + "imgtype%5D=1" + inp + "suggests%5D=";
        con.setRequestProperty("Host", "wallbase.cc");
        con.setRequestProperty("Connection", "keep-alive");
        con.setRequestProperty("Content-Length", Integer.toString(post.getBytes("utf-8").length));
        con.setRequestProperty("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,* / *;q=0.8");
        con.setRequestProperty("Origin", "http://walbase.cc");
        con.setRequestProperty("X-Requested-With", "XMLHttpRequest");
        con.setRequestProperty("User-Agent", "Mozilla/5.0 (X11; Linux i686) AppleWebKit/537.36");
        con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        con.setRequestProperty("Referer", "http://wallbase.cc/upload");
        con.setRequestProperty("Accept-Encoding", "gzip");
        SitesManager.setCookies(Site.wallbase, con);
        sendFile.addRawData(post);
        isUploaded &= sendFile.doRawPost();
      }
      catch (MalformedURLException e)
      {
      }
      catch (IOException e)
      {
        Utils.log("cant create connection " + e.getMessage());
      }
      finally
      {
        // Only the connection con holds at this point is disconnected, and sendFinish is sent even
        // when an exception cut the sequence short.
        if (con != null)
        {
          con.disconnect();
        }
        messenger.sendFinish();
      }
      // An error is reported after the finish message whenever isUploaded is false, which includes
      // an IOException thrown before the first upload returned.
      if (!isUploaded)
      {
        messenger.sendError();
      }
    }
  }
  
}
