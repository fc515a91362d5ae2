/*
 * Represents an entry inside an archive as a MediaFile whose path holds the archive path, a '?',
 * then the entry name; both getters split that path at the first '?'.
 */
package zalmerio.eye.data.log.external;

public class MediaInnerTarFile extends MediaFile{

	static final long serialVersionUID = -1198458886875215040L;
	
	public MediaInnerTarFile(String pathname){
		super(pathname);
	}
	
	public MediaInnerTarFile(String parent, String child){
		super(parent, child);
	}
	
	/**
	 * Example: path a/b.tar?x.log is cut to a/b.tar?, then to b.tar? after the last '/', and the
	 * inner name x.log is appended, giving b.tar?x.log.
	 */
	public String getName(){
		String name = this.getPath();
		
		int ind = name.indexOf("?");
		if (ind > -1){
			name = name.substring(0, ind + 1);
			ind = name.lastIndexOf("/");
			if (ind > -1){
				name = name.substring(ind + 1);
				name += this.getInnerFileName();
			}
		}
		
		return name;
	}

	public String getInnerFileName(){
		String name = this.getPath();
		
		int ind = name.indexOf("?");
		if (ind > -1){
			name = name.substring(ind + 1);
		} else {
			return "";
		}
		
		return name;
		
	}


}
