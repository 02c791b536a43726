package listeners;

public interface ProgressListener {
    void createProgress();

    void dismisProgress();
}
