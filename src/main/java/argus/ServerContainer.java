package argus;

import java.awt.Point;
import java.util.Vector;

/**
 * A group window holding Server objects. Popups take their titles from getName and their placement
 * from getScreenPosition.
 */
public interface ServerContainer {

	Point getScreenPosition();
	void   msgHandler(Server c, byte status, long timestamp, String text);	
	void stop();
	String getName();
	int    getGroupType();
	Vector<ServerContainer> getGroupList();	// Get the list of containers for a group.
	void repaint();
	void setAlerts();		// Set color coding to alerting mode
	void connect_servers();
	void disconnect_servers();
}
