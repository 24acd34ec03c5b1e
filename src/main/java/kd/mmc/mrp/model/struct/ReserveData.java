/*
 * Reserved quantities, strong and weak, summed separately; both start at zero and a negative
 * quantity consumes a reservation.
 */
package kd.mmc.mrp.model.struct;

import java.io.Serializable;
import java.math.BigDecimal;

public class ReserveData implements Serializable {

    private static final long serialVersionUID = 1L;

    private BigDecimal reserveQty = BigDecimal.ZERO;

    private BigDecimal weakReserveQty = BigDecimal.ZERO;

    public ReserveData() {
    }

    public void addReserveQty(BigDecimal qty, boolean isWeak) {
        if (isWeak) {
            weakReserveQty = weakReserveQty.add(qty);
        } else {
            reserveQty = reserveQty.add(qty);
        }
    }

    public BigDecimal getReserveQty() {
        return reserveQty;
    }

    public BigDecimal getWeakReserveQty() {
        return weakReserveQty;
    }
}
