/*
 * Spring bean that returns an access expression based on the product: isAuthenticated() for
 * SupportedProducts.LAP and permitAll otherwise. getAccess is synchronized.
 */
package com.soldenor.lcpa.ap.rest.security;

import com.soldenor.lcpa.ap.backend.RuntimeProduct;
import com.soldenor.lcpa.ap.backend.common.SupportedProducts;

import org.springframework.stereotype.Component;

@Component
public class ProductBasedPermitOrIsAuth {

    private static final String PERMIT_ALL = "permitAll";
    private static final String IS_AUTH = "isAuthenticated()";


    public synchronized String getAccess() {
        if (RuntimeProduct.getProduct().equals(SupportedProducts.LAP)) {
            return IS_AUTH;
        } else {
            return PERMIT_ALL;
        }
    }

}
