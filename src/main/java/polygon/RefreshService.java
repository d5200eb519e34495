package polygon;

// SKELETON: to be written (radio agent)
public class RefreshService {
    private static final RefreshService INSTANCE = new RefreshService();

    public static RefreshService getInstance() { return INSTANCE; }

    public void setEnable(boolean enable) { }
}
