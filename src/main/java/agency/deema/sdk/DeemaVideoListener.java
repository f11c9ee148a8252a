package agency.deema.sdk;

/**
 * The listener type that Video.Builder.setCallBack accepts; Video answers through Unity messages.
 */
public interface DeemaVideoListener {
}
