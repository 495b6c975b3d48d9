package dallerix.heatcontrol.fragments;

// здесь находятся кастомные методы, которые должен реализовывать
// каждый фрагмент кастомного интерфейса приложения heat
public interface iHeatFragment {

    /**
     * Takes the handler as a plain Object, so implementers must check its type.
     */
    void setHandler(Object handler);

}
