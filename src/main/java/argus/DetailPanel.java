package argus;

import javax.swing.BoxLayout;
import javax.swing.JPanel;

/**
 * The panel inside the detail pane: one row per shown DetailGroup, stacked top to bottom.
 */
class DetailPanel extends JPanel {
  Argus argus;

  DetailPanel(Argus argus) {
    this.argus = argus;
    setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
  }
}
