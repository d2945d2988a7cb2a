package app.runtime.control;

/** The surface port: contributes its capability descriptor and is closed with the runtime. */
public interface ConnectionTarget extends AutoCloseable {
    CapabilityDescriptor describe(CommandOptions options);

    @Override
    void close();
}
