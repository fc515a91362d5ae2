/*
 * Resolves a root directory by finding a named directory as a whole path element inside the JVM
 * working directory (user.dir) and cutting the path just after it. The constructor normalizes the
 * name and computes the result once, which getRootPath then returns with a trailing separator.
 */
package zalmerio.eye.util;

import java.util.Vector;

public class ResourceFinder {

    private Vector paths = new Vector(20);

    private String rootDirName=null;
    private String fullRootDir=null;

    public ResourceFinder(String _rootDirName)
    {
		if ( _rootDirName == null )
			rootDirName = "";
		else
			rootDirName=_rootDirName;
		// cut off a leading or trailing slash or backslash
		if( (rootDirName.startsWith("\\") || rootDirName.startsWith("/") || rootDirName.startsWith(System.getProperty("file.separator")))
				&& rootDirName.length()>1 )
	    	rootDirName=rootDirName.substring(1,rootDirName.length());
		// Only one separator is trimmed at each end, and a name that is a lone separator is left
		// as is.
		if( (rootDirName.endsWith("\\") || rootDirName.endsWith("/") || rootDirName.endsWith(System.getProperty("file.separator")))
				&& rootDirName.length()>1 )
		    rootDirName=rootDirName.substring(0,rootDirName.length()-1);
		setRootPath();
    }

    public String getRootPath()
    {
    	return fullRootDir;
    }

    public static void main(String[] args) {
    	ResourceFinder r = new ResourceFinder(null);
    	System.out.println(r.getRootPath());
    }

    private void setRootPath()
    {
    	String dir = System.getProperty( "user.dir" );
    	if( rootDirName==null || rootDirName.trim().equals("") )
    	{
    		rootDirName="";   		
    		fullRootDir=dir+System.getProperty("file.separator");
    		return;
    	}

    	int index=-1;
    	int iter=0;
    	// look for rootDirName as a whole path element inside the working directory
   		while( (index=dir.indexOf(rootDirName,iter))>=0 )
   		{
   			iter=index+1;
   			String t="";
   			if( index>0 )
   				t=dir.substring(index-1,index);
   			// A match must start the path or follow a separator; otherwise the search resumes one
   			// character past it.
   			if( index!=0 && !t.equals(System.getProperty("file.separator")) && !t.equals("\\") && !t.equals("/") )
   			{
   				continue;
   			}
   			index+=rootDirName.length();
   	    	t=dir.substring(0,index);

   			if( dir.length()>t.length() )
   			{
   				String s=dir.substring(t.length(),t.length()+1);
   				// A partial element match, such as eye inside /srv/eyes/bin, ends the search with
   				// the whole working directory instead of trying later matches.
   				if( !s.equals(System.getProperty("file.separator")) && !s.equals("\\") && !s.equals("/") )
   				{
   		   			fullRootDir=dir+System.getProperty("file.separator");
   		   			return;
   				}
   	   			// For user.dir /srv/eye/bin and name eye this gives /srv/eye/.
   	   			fullRootDir=t+System.getProperty("file.separator");
   	   			return;
   			}
    	}
   		fullRootDir=dir+System.getProperty("file.separator");
   		return;
    }
}
