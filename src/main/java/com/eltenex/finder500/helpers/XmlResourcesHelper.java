package com.eltenex.finder500.helpers;

import com.eltenex.finder500.FinderApplication;
import com.eltenex.finder500.interfaces.Constants;

import java.io.File;

/**
 * Locates the user copies of the editable XML lists in the app's files directory. The context is
 * taken from FinderApplication at each call, so the instance can be created before it exists.
 */
public class XmlResourcesHelper {
    private static XmlResourcesHelper instance;

    private XmlResourcesHelper()
    {

    }

    public static XmlResourcesHelper getInstance()
    {
        if (instance == null)
        {
            instance = new XmlResourcesHelper();
        }
        return instance;
    }

    /**
     * Null for a null name, or when the user copy is missing or empty; the caller then uses the
     * bundled resource.
     */
    public File getXmlFile(String name)
    {
        if (name == null)
        {
            return null;
        }
        File file = new File(getXmlDir(), name);
        return (file.isFile() && file.length() > 0) ? file : null;
    }

    public String getXmlFilename(String name)
    {
        File dir = getXmlDir();
        dir.mkdirs();
        return new File(dir, name).getAbsolutePath();
    }

    public void deleteXmlFiles()
    {
        String[] names = {Constants.SAT_XML, Constants.TER_XML, Constants.WRL_XML,
                Constants.CONVERTERS_XML, Constants.UNICABLE_XML};
        for (String name : names)
        {
            new File(getXmlDir(), name).delete();
        }
    }

    private File getXmlDir()
    {
        return FinderApplication.getInstance().getFilesDir();
    }
}
