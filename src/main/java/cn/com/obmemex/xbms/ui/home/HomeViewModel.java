/*
 * Declares an empty ViewModel with no fields or methods of its own.
 */
package cn.com.obmemex.xbms.ui.home;

import androidx.lifecycle.ViewModel;

public class HomeViewModel extends ViewModel {
}
