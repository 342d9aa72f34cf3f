/*
 * Builds the goodfon upload dialog and a task that posts the chosen image file as a multipart
 * form. The constructor inflates the dialog layout and wraps it in a Mediator, which reads the
 * catalog spinner, the car spinner and the tag text. getUploaderRunnable copies those values into
 * MyParcelableRunnable, which can be written to a Parcel and rebuilt before run() is called.
 * isNotReady combines the Mediator's tag check with a minimum image size. run reports progress
 * through the inherited messenger: first connecting, then finish, and after that an error if the
 * upload did not succeed.
 */
package com.braneno.goodfonandroid.sites.goodfon;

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
import com.braneno.goodfonandroid.sites.Uploader;
import com.braneno.goodfonandroid.utils.MultiPartFormData;
import com.braneno.goodfonandroid.utils.Utils;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.regex.Pattern;

public final class UploaderGoodfon extends Uploader
{
    public UploaderGoodfon(Activity c,File file)
    {
        super(file,c);
        // The view must be inflated before the Mediator is created, because the Mediator looks up
        // every one of its widgets inside this view.
        view=c.getLayoutInflater().inflate(R.layout.dialog_upload_goodfon, null);
        mediator=new Mediator(view,c);
    }
    private static final Pattern spaces=Pattern.compile(" ");


    private final View view;
    private final Mediator mediator;

    @Override
    protected final SitesManager.Site getSite() {
        return SitesManager.Site.goodfon;
    }

    @Override
    public final ParcelableRunnable getUploaderRunnable() 
    {
        // All spaces are removed before sending, so "sea, sunset, sky" is sent as
        // "sea,sunset,sky", which matches how Mediator.isNotReady counts tags.
        final String tags=spaces.matcher(mediator.getTags()).replaceAll("");
        final String catalog=mediator.getCatalog();   
        boolean cars=mediator.isCars();
        String car=mediator.getCar();
        return new MyParcelableRunnable(file,catalog, cars, car, tags);
    }

    @Override
    public final boolean isFileValid() 
    {        
        final int[] size=Uploader.getSizes(file);
        // Both entries must reach their minimum, so 1920x1080 or 2560x1440 passes, while 1280x1024
        // or 1920x1000 fails.
        return size[0]>=1920&&size[1]>=1080;
    }

    @Override
    public final boolean isNotReady() 
    {
        // The dialog is ready only when both checks pass. This call reads the image sizes again on
        // every call.
        return mediator.isNotReady()||!isFileValid();
    }

    @Override
    public final View getView() 
    {
        return view;
    }
    
    
    
    /**
     * Carries the form values and the file path across a Parcel, so the upload can run away from
     * the dialog's widgets.
     */
    private static class MyParcelableRunnable extends ParcelableRunnable
    {
        private final String catalog;
        private final boolean car;
        private final String selectedCar;
        private final String tags;
        private final File file;

        private MyParcelableRunnable(Parcel source) 
        {
            // The read order must match writeToParcel exactly (catalog, car flag, selected car,
            // tags, path), or fields will be filled with each other's values.
            catalog=source.readString();
            car=(source.readByte()>0);
            selectedCar=source.readString();
            tags=source.readString();
            // Only the absolute path crosses the Parcel, and the File is rebuilt from it here.
            file=new File(source.readString());
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) 
        {
            dest.writeString(catalog);
            // The flag is stored as the byte 1 or 0. The reading constructor treats any positive
            // byte as true.
            dest.writeByte((byte)(car?1:0));
            dest.writeString(selectedCar);
            dest.writeString(tags);
            dest.writeString(file.getAbsolutePath());
        }

        public MyParcelableRunnable(File file,String catalog, boolean car, String selectedCar, String tags) 
        {
            this.catalog = catalog;
            this.car = car;
            this.selectedCar = selectedCar;
            this.tags = tags;
            this.file=file;
        }

        @Override
        public void run()
        {
            boolean ok=false;
            HttpURLConnection connection=null;
            try
            {
                messenger.sendConnecting();
                
                connection = (HttpURLConnection) new URL("https://www.goodfon.ru/add.php")
                .openConnection();
                // Stored cookies are attached before MultiPartFormData takes over the connection,
                // so the post is sent with them.
                SitesManager.setCookies(SitesManager.Site.goodfon,connection);

                MultiPartFormData uploader=new MultiPartFormData(MultiPartFormData.Method.POST, connection, "utf-8");
                uploader.setProperty("Accept-Encoding", "utf-8");
                uploader.setFile(file, URLEncoder.encode(file.getName(),"utf-8"), "u_file", "image/jpeg");
                // 25165824 is 24 × 1024 × 1024 bytes, which is 24 MiB.
                uploader.setMaxFileSize("MAX_FILE_SIZE", "25165824");
                uploader.addData("catal", catalog);
                // The car sub-category field is sent only when the cars catalog was chosen in the
                // spinner.
                if (car)
                    uploader.addData("catal_avto", selectedCar);
                uploader.addData("teg", tags);

                // The status code is read only after doUpload reports success, so a failed send
                // never reaches the code check.
                ok=uploader.doUpload(messenger);
                if (ok)
                {
                    final int code=connection.getResponseCode();
                    Utils.log("server response code: "+code);			
                    // Success is a 302 redirect, or -1, which getResponseCode returns when the
                    // reply is not valid HTTP. Any other code, including 200, counts as a failure.
                    ok=(HttpURLConnection.HTTP_MOVED_TEMP==code||-1==code);
                }
            }
            catch(MalformedURLException eUrl)
            {
            }
            catch (IOException e)
            {
                Utils.log("cant create connection "+e.getMessage());
            }
            finally
            {
                if (connection!=null)
                    connection.disconnect();
                // Finish is sent on every path, including exceptions, so listeners always see
                // finish, and any error comes after it.
                messenger.sendFinish();
            }
            if (!ok)
                messenger.sendError();
        }

        /**
         * Android rebuilds the runnable through this creator, which uses the private Parcel
         * constructor.
         */
        public static final Parcelable.Creator<MyParcelableRunnable> CREATOR = new Parcelable.Creator() 
        {
            public MyParcelableRunnable createFromParcel(Parcel in) 
            {
                return new MyParcelableRunnable(in);
            }

            public MyParcelableRunnable[] newArray(int size) 
            {
                return new MyParcelableRunnable[size];
            }
        };
    }
    
    /**
     * Wraps the dialog widgets and turns spinner positions into strings by indexing the resource
     * arrays. Each array's order must therefore line up with its spinner's entries.
     */
    private static final class Mediator
    {
        private static final Pattern COMMA = Pattern.compile(",");
        private static final Pattern NUMBERS = Pattern.compile(".*[0-9].*");
        private final Spinner spinner;
        private final Spinner spinnerCars;
        private final EditText editText;
        private final LinearLayout carsTab;
        private final String[] arrayCars;
        private final String[] arrayCatalogs;

        public Mediator(View parent,Activity c) 
        {
            carsTab=(LinearLayout)parent.findViewById(R.id.dialog_upload_goodfon_cartab);
            spinner=(Spinner)parent.findViewById(R.id.dialog_upload_goodfon_spinner);
            spinner.setOnItemSelectedListener(new Spinner.OnItemSelectedListener()
            {

                @Override
                public void onItemSelected(AdapterView<?> av, View v, int i, long l) 
                {
                    // Position 14 is the cars catalog. It shows the car tab here, and isCars tests
                    // the same index, so both places must change together.
                    carsTab.setVisibility(14==i ? View.VISIBLE:View.GONE);
                }            

                @Override
                public void onNothingSelected(AdapterView<?> av) {}
            });
            spinnerCars=(Spinner)parent.findViewById(R.id.dialog_upload_goodfon_spinner_cars);
            editText=(EditText)parent.findViewById(R.id.dialog_upload_goodfon_textedit);
            
            arrayCars = c.getResources().getStringArray(R.array.goodfon_cars);
            arrayCatalogs = c.getResources().getStringArray(R.array.goodfon_catalogs);
        }
        
        private static final Pattern spaces=Pattern.compile(" ");
        /**
         * Counts usable tags after spaces are removed. Tags containing a digit, or one character
         * or shorter, are skipped. For example, "sea, 2020, a, sky, sunset" gives sea, sky and
         * sunset, so the count is 3 and the dialog is ready.
         */
        public final boolean isNotReady() 
        {
            int count=0;
            String text = editText.getText().toString();
            // replace spaces
            text = spaces.matcher(text).replaceAll("");
            
            String[] tags = COMMA.split(text);
            for(String tag : tags)
            {
                if (NUMBERS.matcher(tag).matches() || tag.length() <= 1)
                    continue;
                count++;
            }
            // At least three usable tags are needed. "sea,sky" gives 2 and stays not ready, and
            // empty text splits into one empty tag, which gives 0.
            return !(count >2);
        }

        public final boolean isCars() 
        {
            return (14==spinner.getSelectedItemPosition());
        }

        public final String getCar() 
        {
            // The position indexes the cars array. This is read only when isCars is true, but it
            // is called regardless by getUploaderRunnable.
            return arrayCars[spinnerCars.getSelectedItemPosition()];
        }

        public final String getCatalog() 
        {
        	return arrayCatalogs[spinner.getSelectedItemPosition()];
        }

        public final String getTags() {
            return editText.getText().toString();   
        }
        
    }

}
