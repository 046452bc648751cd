/*
 * Holds nine shared composable-content objects, each built once in the static initializer from a
 * fixed integer key, false, and a constant from ButtonContentLambda or ScreenContentLambda.
 * Because the fields are static and final, every use reads the same instance.
 */
package app.assistant.ui;

/**
 * Abstract and without instance members, so it is used only through its static fields.
 */
public abstract class ComposableLambdaCache {
    public static final z0.p_2 itemContent;
    public static final z0.p_2 privacyScreenContent;
    public static final z0.p_2 copyIconContent;
    public static final z0.p_2 cameraIconContent;
    public static final z0.p_2 attachIconContent;
    public static final z0.p_2 sendIconContent;
    public static final z0.p_2 textButtonContent;
    public static final z0.p_2 outlinedButtonContent;
    public static final z0.p_2 buttonContent;

    static {
        // Four fields use ButtonContentLambda constants and five use ScreenContentLambda
        // constants; the second argument is false for all nine.
        ButtonContentLambda buttonContentLambda = ButtonContentLambda.ITEM;
        itemContent = new z0.p_2(999221597, false, buttonContentLambda);
        ScreenContentLambda screenContentLambda = ScreenContentLambda.PRIVACY_SCREEN;
        privacyScreenContent = new z0.p_2(1284555539, false, screenContentLambda);
        ScreenContentLambda screenContentLambda2 = ScreenContentLambda.COPY_ICON;
        copyIconContent = new z0.p_2(-285385736, false, screenContentLambda2);
        ScreenContentLambda screenContentLambda3 = ScreenContentLambda.CAMERA_ICON;
        cameraIconContent = new z0.p_2(1622689773, false, screenContentLambda3);
        ScreenContentLambda screenContentLambda4 = ScreenContentLambda.ATTACH_ICON;
        attachIconContent = new z0.p_2(-739808682, false, screenContentLambda4);
        ScreenContentLambda screenContentLambda5 = ScreenContentLambda.SEND_ICON;
        sendIconContent = new z0.p_2(250210186, false, screenContentLambda5);
        ButtonContentLambda buttonContentLambda2 = ButtonContentLambda.TEXT_BUTTON;
        textButtonContent = new z0.p_2(-317093924, false, buttonContentLambda2);
        ButtonContentLambda buttonContentLambda3 = ButtonContentLambda.OUTLINED_BUTTON;
        outlinedButtonContent = new z0.p_2(498354393, false, buttonContentLambda3);
        ButtonContentLambda buttonContentLambda4 = ButtonContentLambda.BUTTON;
        buttonContent = new z0.p_2(1890835415, false, buttonContentLambda4);
    }
}
