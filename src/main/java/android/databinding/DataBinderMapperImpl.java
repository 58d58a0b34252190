package android.databinding;

/**
 * The per-app mapper that DataBindingUtil loads by this name; it hands on to the app's mapper.
 */
public class DataBinderMapperImpl extends MergedDataBinderMapper {
    DataBinderMapperImpl() {
        addMapper(new com.fendefen.smartmetro.DataBinderMapperImpl());
    }
}
