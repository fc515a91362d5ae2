/*
 * Plain mutable holder of one station's identity, area and map position. Each field is set on its
 * own through its setter and none is checked, so any string can stay null.
 */
package zalmerio.ext.delek.map;

/**
 * A Delek fuel station on the map: its Delek id, name, site id, location, area (name and id) and
 * its point on the map image.
 */
public class Station {
	protected String id;
	protected String name;
	protected String siteId;
	protected String location;
	protected String area;
	protected String areaId;
	/**
	 * Both coordinates start at -1 and keep that value until setCoordinateX or setCoordinateY is
	 * called, so a station with only its strings set still reports -1, -1.
	 */
	protected int coordinateX = -1;
	protected int coordinateY = -1;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getSiteId() {
		return siteId;
	}

	public void setSiteId(String siteId) {
		this.siteId = siteId;
	}

	public String getLocation() {
		return location;
	}

	public void setLocation(String location) {
		this.location = location;
	}

	public String getArea() {
		return area;
	}

	public void setArea(String area) {
		this.area = area;
	}

	public String getAreaId() {
		return areaId;
	}

	public void setAreaId(String areaId) {
		this.areaId = areaId;
	}

	public int getCoordinateX() {
		return coordinateX;
	}

	public void setCoordinateX(int coordinateX) {
		this.coordinateX = coordinateX;
	}

	public int getCoordinateY() {
		return coordinateY;
	}

	public void setCoordinateY(int coordinateY) {
		this.coordinateY = coordinateY;
	}
}
