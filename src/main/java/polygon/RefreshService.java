package polygon;

import bo.LLRequestBuilder;

import javafx.animation.Animation;
import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.util.Duration;

/**
 * While enabled, reconnects the radio link when it is down and asks every device for its status
 * once a second when it is configured.
 */
public class RefreshService {

    private static final RefreshService INSTANCE = new RefreshService();

    private Timeline timeline;

    private RefreshService() {
    }

    public static RefreshService getInstance() {
        return INSTANCE;
    }

    public void setEnable(boolean enable) {
        if (timeline == null) {
            timeline = new Timeline(new KeyFrame(Duration.seconds(1), event -> refresh()));
            timeline.setCycleCount(Animation.INDEFINITE);
        }
        if (enable) {
            timeline.play();
        } else {
            timeline.stop();
        }
    }

    private void refresh() {
        SerialService serialService = SerialService.getInstance();
        if (!serialService.isConnect()) {
            serialService.connect();
        } else if (serialService.getState() == SerialWorker.SerialState.CONFIGURED) {
            serialService.sendMessage(LLRequestBuilder.getAvailableTargetsAndTrucks(), SerialService.MessagePrio.LO);
        }
    }
}
