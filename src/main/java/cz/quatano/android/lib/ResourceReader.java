/*
 * Reads text resources: a whole stream as one string, or a raw resource file as a map from integer
 * keys to text.
 */
package cz.quatano.android.lib;

import android.annotation.SuppressLint;
import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;

public class ResourceReader {

    public static String getString(InputStream stream){
        BufferedReader r = new BufferedReader(new InputStreamReader(stream));
        StringBuffer total = new StringBuffer();
        String line;
        try {
            // readLine drops line breaks, so the lines "a" and "b" join into "ab". On an
            // IOException, the text read so far is returned.
            while ((line = r.readLine()) != null) {
                total.append(line);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return total.toString();
    }

    @SuppressLint("UseSparseArrays")
	public static Map<Integer,String> getMap(Context context,int resourceId){
        Map<Integer,String> resourceMap = new HashMap<Integer,String>();
        Scanner scanner = new Scanner(context.getResources().openRawResource(resourceId));
        while (scanner.hasNextLine())
        {
            String line = scanner.nextLine();
            if(line.contains(" ")) {
                try{
                    // The limit 2 splits only at the first space, so "7 a b" maps 7 to "a b". A
                    // non-numeric key throws and that line is skipped; a repeated key keeps the
                    // last line.
                    String [] lineArray = line.split(" ",2);
                    resourceMap.put(Integer.parseInt(lineArray[0]), lineArray[1]);
                } catch (Exception e){
                    e.printStackTrace();
                }
            }
        }
        scanner.close();
        return resourceMap;
    }


}
