// Stand-in for Picasso 2.5's Downloader.ResponseException, gone from the served Picasso 2.71828:
// com.jakewharton.picasso.OkHttp3Downloader 1.1.0 (HttpClientImpl's createDefaultCache) names it.
package com.squareup.picasso;

import java.io.IOException;

public class Downloader$ResponseException extends IOException {
}
