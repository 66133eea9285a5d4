import kr.or.pelrorex.api.client.APIClient;

/**
 * Posts the form parameters in args[1] to the URI in args[0] and prints the server's answer.
 */
public class ApiClientExample {
    public static void main(String[] args) throws Exception {
        APIClient client = APIClient.getInstance();
        client.init(args[0], args[1]);
        System.out.println(client.execute());
    }
}
