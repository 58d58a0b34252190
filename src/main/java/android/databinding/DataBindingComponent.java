package android.databinding;

/**
 * The per-app binding component; this app's layouts use no binding adapters of their own.
 */
public interface DataBindingComponent {
}
