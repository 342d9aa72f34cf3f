package com.braneno.goodfonandroid.sites.wallbase;

import android.app.Activity;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.braneno.goodfonandroid.R;
import com.braneno.goodfonandroid.sites.SitesManager;
import com.braneno.goodfonandroid.sites.SitesManager.Site;
import com.braneno.goodfonandroid.sites.Uploader;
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
    View inflateView = activity.getLayoutInflater().inflate(R.layout.dialog_upload_goodfon, null);
    this.view = inflateView;
    @SuppressWarnings("unused")
    Mediator mediator = new Mediator(inflateView);
  }
  
  private static final class Mediator
  {
    private final LinearLayout carsTab;
    private final Spinner spinner;
    
    public Mediator(View view)
    {
      this.carsTab = (LinearLayout) view.findViewById(R.id.dialog_upload_goodfon_cartab);
      this.spinner = (Spinner) view.findViewById(R.id.dialog_upload_goodfon_spinner);
      this.spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
      {
        @Override
        public final void onItemSelected(AdapterView<?> parent, View view, int position, long id)
        {
          carsTab.setVisibility(14 == position ? View.VISIBLE : View.GONE);
        }
        
        @Override
        public final void onNothingSelected(AdapterView<?> parent)
        {
          /*do nothing*/
        }
      });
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
    return new MyParcelableRunnable(file);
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
    
    public MyParcelableRunnable(File file)
    {
      this.file = file;
    }
    
    private MyParcelableRunnable(Parcel source)
    {
      this.file = new File(source.readString());
    }
    
    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
      dest.writeString(file.getAbsolutePath());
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
        con = (HttpURLConnection) new URL("http://wallbase.cc/upload2.php").openConnection();
        SitesManager.setCookies(Site.wallbase, con);
        MultiPartFormData sendFile =
            new MultiPartFormData(MultiPartFormData.Method.POST, con, "utf-8");
        sendFile.setProperty("User-Agent", "Shockwave Flash");
        sendFile.setProperty("Accept", "text/*");
        String encoded_file_name = URLEncoder.encode(file.getName(), "utf-8");
        sendFile
            .setFile(file, encoded_file_name, "Filedata", "application/octet-stream");
        sendFile.addData("Filename", encoded_file_name);
        sendFile.addData("folder", "/uploads");
        sendFile.addData("fileext", "*.jpg;*.png;*.gif");
        sendFile.addData("Upload", "Submit Query");
        isUploaded = sendFile.doUpload(messenger);
        // вторая страница upload
        con = (HttpURLConnection) new URL("http://wallbase.cc/index.php/upload/upload_oncomplete/")
            .openConnection();
        sendFile = new MultiPartFormData(MultiPartFormData.Method.POST, con, "utf-8");
        String post = "name=" + encoded_file_name + "&type=.jpg";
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
        isUploaded = sendFile.doRawPost();
        // третья страница upload
        con = (HttpURLConnection) new URL("http://wallbase.cc/tags/id2info/").openConnection();
        sendFile = new MultiPartFormData(MultiPartFormData.Method.POST, con, "utf-8");
        post = "tags=rabbits&tagid=0";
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
        isUploaded = sendFile.doRawPost();
        // последняя страница upload
        con =
            (HttpURLConnection) new URL("http://wallbase.cc/index.php/upload/do_upload")
                .openConnection();
        sendFile = new MultiPartFormData(MultiPartFormData.Method.POST, con, "utf-8");
        int[] mSizes = UploaderWallbase.getSizes(file);
        String sizes = mSizes[0] + "x" + mSizes[1];
        post =
            "inp_global_tags=bunnies%7C7897&inp%5Bcd5c48bb75a55f4635d7456fa998c17b%5D%5Bfilename%5D=cd5c48bb75a55f4635d7456fa998c17b.jpg&inp%5Bcd5c48bb75a55f4635d7456fa998c17b%5D%5Bmd5%5D=cd5c48bb75a55f4635d7456fa998c17b&inp%5Bcd5c48bb75a55f4635d7456fa998c17b%5D%5Bboard%5D=2&inp%5Bcd5c48bb75a55f4635d7456fa998c17b%5D%5Btags%5D=&inp%5Bcd5c48bb75a55f4635d7456fa998c17b%5D%5Bpurity%5D=0&inp%5Bcd5c48bb75a55f4635d7456fa998c17b%5D%5Bsource%5D=&inp%5Bcd5c48bb75a55f4635d7456fa998c17b%5D%5Bsize%5D="
                + sizes
                + "&inp%5Bcd5c48bb75a55f4635d7456fa998c17b%5D%5Bimgtype%5D=1&inp%5Bcd5c48bb75a55f4635d7456fa998c17b%5D%5Bsuggests%5D=";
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
        isUploaded = sendFile.doRawPost();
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
        if (con != null)
        {
          con.disconnect();
        }
        messenger.sendFinish();
      }
      if (!isUploaded)
      {
        messenger.sendError();
      }
    }
  }
  
}
