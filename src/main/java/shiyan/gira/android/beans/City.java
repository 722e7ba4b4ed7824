package shiyan.gira.android.beans;

/**
 * 城市实体类: the server's city id (a string, e.g. "189") and name.
 */
public class City {

	private String id;
	private String name;

	public City(String id, String name) {
		this.id = id;
		this.name = name;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}
}
