/*
 * Fills an imgur gallery item with its comments and image details. parse skips the network if tags
 * are already present. Otherwise it fetches the comment endpoint, unzips the response when it is
 * gzip, and tries to read the first line as JSON with captions. If that fails and the item is not
 * a gif, a small state machine (ParserContext stepping through ParserState) scans the remaining
 * lines for the image_src link and takes the original URL and image type from it. The ItemInfo
 * passed in is changed in place and returned.
 */
package com.braneno.goodfonandroid.sites.imgur;

import com.braneno.goodfonandroid.sites.ImageParser;
import com.braneno.goodfonandroid.utils.Comments;
import com.braneno.goodfonandroid.utils.ItemInfo;
import com.braneno.goodfonandroid.utils.StreamUtils;
import com.braneno.goodfonandroid.utils.Utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ImageParserImgur extends ImageParser
{
    public ImageParserImgur(ItemInfo ii)
    {
        super(ii);
    }

    @Override
    public final ItemInfo parse()
    {
        // An item that already has tags is taken as fully loaded and returned unchanged.
        if (ii.tags!=null && ii.tags.length!=0)
            return ii;
        final HttpClient httpClient = new DefaultHttpClient();
        final HttpGet httpGet = new HttpGet("http://imgur.com/gallery/"+
        ii.sid+"/comment/best/miss.json");
        // The endpoint is requested the way a page script would request it, through this header.
        httpGet.addHeader("X-Requested-With", "XMLHttpRequest");

        HttpEntity entity=null;
        BufferedReader bufferedReader=null;
        try
        {
            final HttpResponse response = httpClient.execute(httpGet);
            entity = response.getEntity();
            final Header encoding=response.getFirstHeader("Content-Encoding");
                    
            // The stream is unzipped only when the Content-Encoding value contains "gzip".
            final InputStream is = encoding!=null && encoding.getValue().contains("gzip")?
                new GZIPInputStream(entity.getContent()):
                entity.getContent();

            bufferedReader = new BufferedReader(new InputStreamReader(is, "utf-8"));
            // Only the first line is tried as JSON, so the whole JSON body must arrive on one
            // line. The HTML fallback then continues from the second line.
            String line= bufferedReader.readLine();
            Utils.log(line);
            // For a gif whose JSON fails, no HTML scan follows and the item keeps whatever it had.
            if (!tryReadJson(line) && ii.imageType!=ItemInfo.ImageType.gif)
            {
                ParserContext context = new ParserContext(bufferedReader,ii);
                context.doWork();
            }
        }
        catch (IOException e)
        {
            Utils.log("Cant parse : "+e.toString()+"\n"+ e.getMessage());
        }
        catch (JSONException e)
        {
            Utils.log("cant parese json: "+e.toString()+"\n"+ e.getMessage());
        }
        finally
        {
            // Reader, entity and the client's connections are closed on every path. ii is returned
            // even if nothing was filled.
            StreamUtils.silentlyClose(bufferedReader,entity);
            httpClient.getConnectionManager().shutdown();
        }
                
        return ii;
    }

    /**
     * Returns true only after every caption has been parsed. Any exception, including a null or
     * non-JSON line, makes it return false, leaving ii.comments unchanged. imageType may already
     * have been updated by then.
     */
    private boolean tryReadJson(final String json) throws JSONException
    {
        try
        {
            final Comments comments=new Comments();
            JSONObject parser=new JSONObject(json);
            parser=parser.getJSONObject("data");
            JSONObject image=parser.getJSONObject("image");
            try
            {
                // A missing "ext" field leaves imageType as it was, and the captions are still
                // read.
                ii.imageType=ItemInfo.ImageType.getFromString(image.getString("ext"));
            }
            catch (JSONException e)
            {
            }
            final JSONArray array=parser.getJSONArray("captions");
            final int size=array.length();
            for (int i=0;i<size;++i)
            {
                final JSONObject c=array.getJSONObject(i);
                final Comments.Comment comment=new Comments.Comment();
                comment.text=c.getString("caption");
                comment.vote=c.getInt("points");
                // voteString is simply the decimal form of the points, so "12" for 12.
                comment.voteString=Integer.toString(comment.vote);
                comment.date=c.getString("datetime");
                comment.user=c.getString("author");
                comment.sid=c.getString("id");
                final String parent_id=c.getString("parent_id");
                // The text "null" in parent_id marks a top-level comment, and it is passed on as a
                // real null parent.
                comments.addToParent("null".equals(parent_id) ? null:parent_id,comment);
            }
            ii.comments=comments;
            return true;
        }
        catch (Exception e)
        {
            return false;
        }
    }



    /**
     * Holds the reader, the item and the current state. doWork keeps running the current state
     * until that state switches to END.
     */
    private final class ParserContext
    {
        public final BufferedReader reader;
        public ParserState currentState=ParserState.FIND;
        public final ItemInfo ii;

        public ParserContext(BufferedReader reader,ItemInfo ii)
        {
            this.reader=reader;
            this.ii=ii;
        }
        
        public final void doWork()
        {
            // Each state must end by setting END, or by moving to a state that does, otherwise
            // this loop never stops.
            while (currentState!=ParserState.END)
            {
                currentState.run(this);
            }
        }
    }

    static interface StateWorker
    {
        void run(ParserContext context);
    }

    static private enum ParserState implements StateWorker
    {
        /**
         * Reads lines until the first image_src link or the end of the stream, then always moves
         * to END.
         */
        FIND()
            {
                final Pattern imageSrc=Pattern.compile("<link rel=\"image_src\" href=\"(.*?)\"/>");
                final Pattern dots=Pattern.compile("\\.");
                @Override
                public final void run(final ParserContext pc)
                {
                    try
                    {
                        while (true)
                        {
                            final String current=pc.reader.readLine();
                            if (current==null)
                                break;

                            final Matcher m=imageSrc.matcher(current);
                            // The link tag may stand anywhere on its line.
                            if (m.find())
                            {
                                pc.ii.url_original=m.group(1);
                                final String[] strings=dots.split(pc.ii.url_original);
                                if (strings.length>1)
                                    pc.ii.imageType=ItemInfo.ImageType.getFromString(strings[strings.length-1]);
                                break;
                            }
                        };
                    }
                    catch (IOException e)
                    {}
                    // END is set on every path (found, end of stream or IOException), so doWork
                    // always stops after FIND.
                    pc.currentState=END;
                }
            },
        /**
         * END does nothing. It only marks the state at which doWork stops looping.
         */
        END()
            {
                @Override
                public final void run(ParserContext pc)
                {}
            };
        
    }
}
