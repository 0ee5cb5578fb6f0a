package nextapp.cat.annotation;

/**
 * Annotation to call out 'main' entry points.  
 *
 */
public @interface EntryPoint {

}
